/*
 * Translates type names into the codes of OldTypeCodes, and turns the eight primitive codes into
 * their Java classes, JVM descriptor letters and byte widths. A class name goes through forName
 * first, then getTypeCode adds the String, Date, BigInteger and BigDecimal codes and treats
 * anything else as an object. The four code-to-primitive lookups throw on any code outside the
 * primitives.
 */
package com.fenvedex.conv1.common;

public class OldUtils implements OldTypeCodes
{
	/**
	 * Returns the code for a primitive name, or also for a wrapper name when objectWrapperClass is
	 * set; 0 means no match.
	 */
	public static int forName(String name, boolean objectWrapperClass)
	{
		boolean isJavaLang = false;
		if (objectWrapperClass)
		{
			// Both the dotted and the slash prefix are 10 characters long, so one substring strips
			// either, e.g. "java/lang/Integer" becomes "Integer".
			if (name.startsWith("java.lang.") || name.startsWith("java/lang/"))
			{
				isJavaLang = true;
				name = name.substring(10);
			}
			if ("Integer".equals(name))
			{
				return INT_CODE;
			}
			else if ("Long".equals(name))
			{
				return LONG_CODE;
			}
			else if ("Float".equals(name))
			{
				return FLOAT_CODE;
			}
			else if ("Double".equals(name))
			{
				return DOUBLE_CODE;
			}
			else if ("Boolean".equals(name))
			{
				return BOOLEAN_CODE;
			}
			else if ("Byte".equals(name))
			{
				return BYTE_CODE;
			}
			else if ("Character".equals(name))
			{
				return CHAR_CODE;
			}
			else if ("Short".equals(name))
			{
				return SHORT_CODE;
			}
			else if (isJavaLang)
			{
				return 0;
			}
		}
		if ("int".equals(name))
		{
			return INT_CODE;
		}
		else if ("long".equals(name))
		{
			return LONG_CODE;
		}
		else if ("float".equals(name))
		{
			return FLOAT_CODE;
		}
		else if ("double".equals(name))
		{
			return DOUBLE_CODE;
		}
		else if ("boolean".equals(name))
		{
			return BOOLEAN_CODE;
		}
		else if ("byte".equals(name))
		{
			return BYTE_CODE;
		}
		else if ("char".equals(name))
		{
			return CHAR_CODE;
		}
		else if ("short".equals(name))
		{
			return SHORT_CODE;
		}
		else
		{
			return 0;
		}
	}

	public static int getTypeCode(String className)
	{
		// Unqualified wrapper names match as well: "Integer" gives INT_CODE, while "String"
		// without its package ends up as OBJECT_CODE.
		int type = forName(className, true);
		if (type != 0)
		{
			return type;
		}
		// Only dotted names are compared here, so "java/lang/String" falls to OBJECT_CODE.
		if ("java.lang.String".equals(className))
		{
			return OldTypeCodes.STRING_CODE;
		}
		else if ("java.util.Date".equals(className))
		{
			return OldTypeCodes.DATE_CODE;
		}
		else if ("java.math.BigInteger".equals(className))
		{
			return OldTypeCodes.BIG_INTEGER_CODE;
		}
		else if ("java.math.BigDecimal".equals(className))
		{
			return OldTypeCodes.BIG_DECIMAL_CODE;
		}
		else
		{
			return OldTypeCodes.OBJECT_CODE;
		}
	}

	public static Class getPrimitiveClass(int typeId)
	{
		switch (typeId)
		{
			case BYTE_CODE:
				return byte.class;
			case CHAR_CODE:
				return char.class;
			case SHORT_CODE:
				return short.class;
			case INT_CODE:
				return int.class;
			case LONG_CODE:
				return long.class;
			case FLOAT_CODE:
				return float.class;
			case DOUBLE_CODE:
				return double.class;
			case BOOLEAN_CODE:
				return boolean.class;
			default:
				throw new RuntimeException("Internal Exception");
		}
	}

	public static Class getWrapperClass(int typeId)
	{
		switch (typeId)
		{
			case BYTE_CODE:
				return Byte.class;
			case CHAR_CODE:
				return Character.class;
			case SHORT_CODE:
				return Short.class;
			case INT_CODE:
				return Integer.class;
			case LONG_CODE:
				return Long.class;
			case FLOAT_CODE:
				return Float.class;
			case DOUBLE_CODE:
				return Double.class;
			case BOOLEAN_CODE:
				return Boolean.class;
			default:
				throw new RuntimeException("Internal Exception");
		}
	}

	/**
	 * Returns the JVM descriptor letter; long takes J and boolean Z because L and B already stand
	 * for object types and byte.
	 */
	public static char getPrimitiveChar(int typeId)
	{
		switch (typeId)
		{
			case BYTE_CODE:
				return 'B';
			case CHAR_CODE:
				return 'C';
			case SHORT_CODE:
				return 'S';
			case INT_CODE:
				return 'I';
			case LONG_CODE:
				return 'J';
			case FLOAT_CODE:
				return 'F';
			case DOUBLE_CODE:
				return 'D';
			case BOOLEAN_CODE:
				return 'Z';
			default:
				throw new RuntimeException("Internal Exception");
		}
	}
	
	/**
	 * Width in bytes: boolean counts as 1 like byte, and char counts as 2 like short.
	 */
	public static int getSize(int typeId)
	{
		switch (typeId)
		{
			case BYTE_CODE:
			case BOOLEAN_CODE:
				return 1;
			case CHAR_CODE:
			case SHORT_CODE:
				return 2;
			case INT_CODE:
			case FLOAT_CODE:
				return 4;
			case LONG_CODE:
			case DOUBLE_CODE:
				return 8;
			default:
				throw new RuntimeException("Internal Exception");
		}
	}
}
