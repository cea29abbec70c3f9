// Stand-in for the new 2.0 store engine (not in this repo): string helpers, handed on to java.lang.String.
package com.fenvedex.o;

public final class STH {

    /** The first end characters. */
    public static String m(String s, int end) { return s.substring(0, end); }

    /** From begin to the end. */
    public static String w(String s, int begin) { return s.substring(begin); }

    public static String K(String s, int begin, int end) { return s.substring(begin, end); }
}
