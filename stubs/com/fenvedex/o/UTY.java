// Stand-in for the new 2.0 store engine (not in this repo): the metadata handle passed to TYW.writeElement; it carries nothing.
package com.fenvedex.o;

public final class UTY {
}
