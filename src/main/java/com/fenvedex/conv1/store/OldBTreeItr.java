/*
 * Declares an empty final class that has no fields or methods.
 */
package com.fenvedex.conv1.store;

public final class OldBTreeItr
{
}
