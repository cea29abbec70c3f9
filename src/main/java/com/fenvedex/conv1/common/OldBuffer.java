package com.fenvedex.conv1.common;

/**
 * Byte buffer with a current position, through which every page and value of
 * the old format is read and written. Fixed-size numbers are big-endian.
 * Compressed numbers use 7 bits a byte with bit 7 set while more bytes
 * follow: the plain form (UInt, Int, Long) puts the low group first, the "2"
 * form (UInt2, ULong2) the high group first. Signed compressed numbers are
 * zigzag encoded.
 */
public class OldBuffer
{
	/**
	 * Marks a field value of the extended form that holds only an object id
	 * (0xFF): as a plain element it would be an inline value of type 0, which
	 * does not exist.
	 */
	static final int OBJECT_ID_MARK = -1;

	protected byte[] m_data;
	protected int m_pos;

	public OldBuffer()
	{
	}

	public OldBuffer(int capacity)
	{
		m_data = new byte[capacity];
	}

	public OldBuffer(byte[] data, int pos)
	{
		m_data = data;
		m_pos = pos;
	}

	public final OldBuffer set(byte[] data, int pos)
	{
		m_data = data;
		m_pos = pos;
		return this;
	}

	public final byte[] getData()
	{
		return m_data;
	}

	public final int getPos()
	{
		return m_pos;
	}

	public final void setPos(int pos)
	{
		m_pos = pos;
	}

	public final void skip(int count)
	{
		m_pos += count;
	}

	/**
	 * Grows the array, when needed, so that count more bytes fit at the position.
	 */
	final void ensure(int count)
	{
		int size = m_pos + count;
		if (m_data == null)
		{
			m_data = new byte[Math.max(size, 16)];
		}
		else if (size > m_data.length)
		{
			byte[] data = new byte[Math.max(size, m_data.length << 1)];
			System.arraycopy(m_data, 0, data, 0, m_data.length);
			m_data = data;
		}
	}

	//
	// Fixed size numbers
	//

	public final byte readByte()
	{
		return m_data[m_pos++];
	}

	public final boolean readBoolean()
	{
		return m_data[m_pos++] != 0;
	}

	public final short readShort()
	{
		return (short)(((m_data[m_pos++] & 255) << 8) + (m_data[m_pos++] & 255));
	}

	public final char readChar()
	{
		return (char)readShort();
	}

	public final int readInt()
	{
		int value = 0;
		for (int i=0; i<4; i++)
		{
			value = (value << 8) + (m_data[m_pos++] & 255);
		}
		return value;
	}

	public final long readLong()
	{
		return ((long)readInt() << 32) + (readInt() & 0xFFFFFFFFL);
	}

	public final float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble()
	{
		return Double.longBitsToDouble(readLong());
	}

	public final void writeByte(int value)
	{
		ensure(1);
		m_data[m_pos++] = (byte)value;
	}

	public final void writeBoolean(boolean value)
	{
		writeByte(value ? 1 : 0);
	}

	public final void writeShort(int value)
	{
		ensure(2);
		writeShort(m_data, m_pos, value);
		m_pos += 2;
	}

	public final void writeChar(char value)
	{
		writeShort(value);
	}

	public final void writeInt(int value)
	{
		ensure(4);
		writeInt(m_data, m_pos, value);
		m_pos += 4;
	}

	public final void writeLong(long value)
	{
		writeInt((int)(value >>> 32));
		writeInt((int)value);
	}

	public final void writeFloat(float value)
	{
		writeInt(Float.floatToIntBits(value));
	}

	public final void writeDouble(double value)
	{
		writeLong(Double.doubleToLongBits(value));
	}

	public static void writeShort(byte[] data, int pos, int value)
	{
		data[pos] = (byte)(value >>> 8);
		data[pos + 1] = (byte)value;
	}

	public static void writeInt(byte[] data, int pos, int value)
	{
		writeShort(data, pos, value >>> 16);
		writeShort(data, pos + 2, value);
	}

	/**
	 * Reads the length that starts a page entry: one byte below 0x80, else ~length
	 * in two bytes (see OldPage.writeShortLength).
	 */
	public final int readShortLength()
	{
		byte b = m_data[m_pos++];
		if (b >= 0)
		{
			return b;
		}
		return ~((b << 8) + (m_data[m_pos++] & 255));
	}

	//
	// Compressed numbers
	//

	/**
	 * Writes 7 bits a byte, the low group first, with bit 7 set while more follow.
	 */
	public final void encodeU7(long value)
	{
		do
		{
			int group = (int)value & 0x7F;
			value >>>= 7;
			writeByte(value != 0 ? group | 0x80 : group);
		}
		while (value != 0);
	}

	/**
	 * Adds the 7-bit groups that follow to value, the first at the given shift.
	 */
	public final long decodeU7(long value, int shift)
	{
		byte b;
		do
		{
			b = m_data[m_pos++];
			value |= (long)(b & 0x7F) << shift;
			shift += 7;
		}
		while (b < 0);
		return value;
	}

	public final void writeCompressedUInt(int value)
	{
		encodeU7(value & 0xFFFFFFFFL);
	}

	public final int readCompressedUInt()
	{
		return (int)decodeU7(0, 0);
	}

	public final void writeCompressedInt(int value)
	{
		writeCompressedUInt((value << 1) ^ (value >> 31));
	}

	public final int readCompressedInt()
	{
		int value = readCompressedUInt();
		return (value >>> 1) ^ -(value & 1);
	}

	public final void writeCompressedLong(long value)
	{
		encodeU7((value << 1) ^ (value >> 63));
	}

	public final long readCompressedLong()
	{
		long value = decodeU7(0, 0);
		return (value >>> 1) ^ -(value & 1);
	}

	public final void skipCompressedUNum()
	{
		while (m_data[m_pos++] < 0)
		{
		}
	}

	public final void skipCompressedInt()
	{
		skipCompressedUNum();
	}

	public final void skipCompressedLong()
	{
		skipCompressedUNum();
	}

	/**
	 * Writes 7 bits a byte, the high group first, with bit 7 set while more follow.
	 */
	public final void writeCompressedULong2(long value)
	{
		int shift = 0;
		while (shift < 63 && (value >>> (shift + 7)) != 0)
		{
			shift += 7;
		}
		for (; shift > 0; shift -= 7)
		{
			writeByte((int)(value >>> shift) & 0x7F | 0x80);
		}
		writeByte((int)value & 0x7F);
	}

	public final long readCompressedULong2()
	{
		long value = 0;
		byte b;
		do
		{
			b = m_data[m_pos++];
			value = (value << 7) | (b & 0x7F);
		}
		while (b < 0);
		return value;
	}

	public final void writeCompressedUInt2(int value)
	{
		writeCompressedULong2(value & 0xFFFFFFFFL);
	}

	public final int readCompressedUInt2()
	{
		return (int)readCompressedULong2();
	}

	public final void skipCompressedUNum2()
	{
		skipCompressedUNum();
	}

	//
	// Strings: a compressed code, 0 null, 1 empty, length << 1 for one byte a
	// char, length << 1 | 1 for chars in UTF-8 form.
	//

	public final void writeString(String value)
	{
		if (value == null)
		{
			writeCompressedUInt(0);
			return;
		}
		int length = value.length();
		if (length == 0)
		{
			writeCompressedUInt(1);
			return;
		}
		if (isOneBytePerChar(value))
		{
			writeCompressedUInt(length << 1);
			for (int i=0; i<length; i++)
			{
				writeByte(value.charAt(i));
			}
			return;
		}
		writeCompressedUInt(length << 1 | 1);
		for (int i=0; i<length; i++)
		{
			char c = value.charAt(i);
			if (c != 0 && c < 0x80)
			{
				writeByte(c);
			}
			else if (c < 0x800)
			{
				writeByte(0xC0 | c >> 6);
				writeByte(0x80 | c & 0x3F);
			}
			else
			{
				writeByte(0xE0 | c >> 12);
				writeByte(0x80 | c >> 6 & 0x3F);
				writeByte(0x80 | c & 0x3F);
			}
		}
	}

	static boolean isOneBytePerChar(String value)
	{
		for (int i=value.length(); i-- > 0;)
		{
			if (value.charAt(i) > 0xFF)
			{
				return false;
			}
		}
		return true;
	}

	public final String readString()
	{
		int code = readCompressedUInt();
		if (code == 0)
		{
			return null;
		}
		if (code == 1)
		{
			return "";
		}
		int length = code >>> 1;
		if ((code & 1) != 0)
		{
			return new String(readUTF(length));
		}
		char[] chars = new char[length];
		for (int i=0; i<length; i++)
		{
			chars[i] = (char)(m_data[m_pos++] & 255);
		}
		return new String(chars);
	}

	public final void skipString()
	{
		int code = readCompressedUInt();
		if (code <= 1)
		{
			return;
		}
		if ((code & 1) != 0)
		{
			readUTF(code >>> 1);
		}
		else
		{
			m_pos += code >>> 1;
		}
	}

	/**
	 * Reads count chars of one to three bytes each.
	 */
	public final char[] readUTF(int count)
	{
		char[] chars = new char[count];
		for (int i=0; i<count; i++)
		{
			int b = m_data[m_pos++] & 255;
			if (b < 0x80)
			{
				chars[i] = (char)b;
			}
			else if (b < 0xE0)
			{
				chars[i] = (char)((b & 0x1F) << 6 | m_data[m_pos++] & 0x3F);
			}
			else
			{
				int b2 = m_data[m_pos++] & 0x3F;
				chars[i] = (char)((b & 0x0F) << 12 | b2 << 6 | m_data[m_pos++] & 0x3F);
			}
		}
		return chars;
	}

	/**
	 * Returns the number of bytes that writeString writes for the value.
	 */
	public static int getStorageSizeOfString(String value)
	{
		OldBuffer buffer = new OldBuffer(16);
		buffer.writeString(value);
		return buffer.getPos();
	}

	public final String[] readStringArray()
	{
		String[] result = new String[readCompressedUInt()];
		for (int i=0; i<result.length; i++)
		{
			result[i] = readString();
		}
		return result;
	}

	//
	// Arrays
	//

	/**
	 * Writes the bytes as they are, with no length.
	 */
	public final void writeByteArray(byte[] bytes, int offset, int length)
	{
		ensure(length);
		System.arraycopy(bytes, offset, m_data, m_pos, length);
		m_pos += length;
	}

	/**
	 * Reads a byte array that starts with its compressed length.
	 */
	public final byte[] readByteArray()
	{
		byte[] result = new byte[readCompressedUInt()];
		System.arraycopy(m_data, m_pos, result, 0, result.length);
		m_pos += result.length;
		return result;
	}

	public final void skipByteArray()
	{
		int length = readCompressedUInt();
		m_pos += length;
	}

	public final int[] readUIntArray()
	{
		int[] result = new int[readCompressedUInt()];
		for (int i=0; i<result.length; i++)
		{
			result[i] = readCompressedUInt();
		}
		return result;
	}

	/**
	 * Each ref is its object id and page id.
	 */
	public final void writeRefArray(OldObjectRef[] refs)
	{
		writeCompressedUInt(refs.length);
		for (OldObjectRef ref : refs)
		{
			writeCompressedULong2(ref.getObjectId());
			writeCompressedUInt2(ref.getPageId());
		}
	}

	public final OldObjectRef[] readRefArray()
	{
		OldObjectRef[] result = new OldObjectRef[readCompressedUInt()];
		for (int i=0; i<result.length; i++)
		{
			long objectId = readCompressedULong2();
			result[i] = new OldObjectRef(objectId, readCompressedUInt2());
		}
		return result;
	}

	//
	// Types and field values
	//

	public final int readType()
	{
		return readType(readByte());
	}

	/**
	 * Reads a type-id-and-dimension whose first byte is given: its low 6 bits
	 * are the low bits of the type, and bit 6 says that 7-bit groups follow.
	 * A type is at least 1 << 4, so the first byte is never 0.
	 */
	public final int readType(int firstByte)
	{
		int type = firstByte & 0x3F;
		if ((firstByte & 0x40) != 0)
		{
			type = (int)decodeU7(type, 6);
		}
		return type;
	}

	/**
	 * Looks at the header of a field value in the extended form: returns 0 for a
	 * null (0), -1 for a bare object id (OBJECT_ID_MARK), both consumed, and 1 for a
	 * plain element, whose first byte is left for the element's own reading.
	 */
	public final int analyzeFieldHeader()
	{
		byte b = m_data[m_pos];
		if (b == 0 || b == OBJECT_ID_MARK)
		{
			m_pos++;
			return b;
		}
		return 1;
	}

	/**
	 * Skips a field value by its jump code: a positive code is a byte count, -1 a
	 * compressed int, -2 a compressed long, -3 a string (-4, a nested element, is
	 * skipped by the type manager).
	 */
	public final void jumpOnFieldValue(byte jumpCode)
	{
		switch (jumpCode)
		{
			case -1:
				skipCompressedInt();
				break;
			case -2:
				skipCompressedLong();
				break;
			case -3:
				skipString();
				break;
			default:
				if (jumpCode <= 0)
				{
					throw new RuntimeException("Internal Exception");
				}
				m_pos += jumpCode;
		}
	}
}
