/*
 * Numbers the value kinds from 1 for byte through 16; OldUtils maps names to these codes and uses
 * 0 for no match.
 */
package com.fenvedex.conv1.common;

public interface OldTypeCodes
{
    int BYTE_CODE = 1;
    int CHAR_CODE = 2;
    int SHORT_CODE = 3;
    int INT_CODE = 4;
    int LONG_CODE = 5;
    int FLOAT_CODE = 6;
    int DOUBLE_CODE = 7;
    int BIG_INTEGER_CODE = 8;
    int BIG_DECIMAL_CODE = 9;
    int STRING_CODE = 10;
    int DATE_CODE = 11;
    int BOOLEAN_CODE = 12;
    int OBJECT_CODE = 13;
    int NULL_LITERAL_CODE = 14;
    int IDENTITY_CODE = 15;
    int DUMMY_CODE = 16;
}
