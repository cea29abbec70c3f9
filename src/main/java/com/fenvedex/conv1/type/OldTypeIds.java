/*
 * Assigns fixed numeric ids to built-in types: wrappers, strings, locale, dates, big numbers,
 * primitive arrays and collections. They are numbered 1 to 36, with 64 as MAX_SYSTEM_VER_ID.
 */
package com.fenvedex.conv1.type;

/**
 * Fixed IDs used by the system.
 */
 public interface  OldTypeIds {
     int BOOLEAN_VER_ID = 1;
     int BYTE_VER_ID = 2;
     int CHARACTER_VER_ID = 3;
     int SHORT_VER_ID = 4;
     int INTEGER_VER_ID = 5;
     int LONG_VER_ID = 6;
     int FLOAT_VER_ID = 7;
     int DOUBLE_VER_ID = 8;
     int ASCII_STRING_VER_ID = 9;
     int UTF_STRING_VER_ID = 10;
     int LOCALE_VER_ID = 11;
     int UTIL_DATE_VER_ID = 12;
     int SQL_DATE_VER_ID = 13;
     int SQL_TIME_VER_ID = 14;
     int SQL_TIMESTAMP_VER_ID = 15; 
     int BIG_INTEGER_VER_ID = 16;
     int BIG_DECIMAL_VER_ID = 17;
     /**
      * Each primitive array id is its wrapper id plus 17, in the same order; for example
      * INT_ARRAY_VER_ID 22 equals INTEGER_VER_ID 5 plus 17.
      */
     int BOOLEAN_ARRAY_VER_ID = 18;
     int BYTE_ARRAY_VER_ID = 19;
     int CHAR_ARRAY_VER_ID = 20;
     int SHORT_ARRAY_VER_ID = 21;
     int INT_ARRAY_VER_ID = 22;
     int LONG_ARRAY_VER_ID = 23;
     int FLOAT_ARRAY_VER_ID = 24;
     int DOUBLE_ARRAY_VER_ID = 25;
     /**
      * Equals 17, the gap between two type ids that OldPrimitiveTypeInfo.isAssignableFrom accepts.
      */
     int PRIMITIVE_WRAPPER_DELTA = BIG_DECIMAL_VER_ID; // primitive types vs wrapped types
     int VECTOR_VER_ID = 26;
     int ARRAY_LIST_VER_ID = 27;
     int LINKED_LIST_VER_ID = 28;
     int HASH_SET_VER_ID = 29;
     int TREE_SET_VER_ID = 30;
     int HASHTABLE_VER_ID = 31;
     int HASH_MAP_VER_ID = 32;
     int TREE_MAP_VER_ID = 33; 
     int IDENTITY_HASH_MAP_VER_ID = 34;
     int LINKED_HASH_SET_VER_ID = 35;
     int COMPONENT_VER_ID = 36;

     int MAX_SYSTEM_VER_ID = 64;
     int MAX_SYSTEM_VER_ID_ARR_DIM = 1039;
	
 }
