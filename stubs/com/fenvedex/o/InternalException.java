// Stand-in for the new 2.0 store engine (not in this repo): the error of a state that must not occur.
package com.fenvedex.o;

public class InternalException extends RuntimeException {
}
