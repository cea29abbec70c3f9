package com.fenvedex;

import com.fenvedex.conv.ConvertManager;

/**
 * This utility program converts an ObjectDB 1.0 database file to an
 * ObjectDB 2.0 database file.
 */
public class Converter {

    public static void main(String[] args) {
        // Argument checking, usage output and exiting on bad arguments all happen in
        // ConvertManager.main.
        ConvertManager.main(args);
   }

}
