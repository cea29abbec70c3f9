// Stand-in for the new 2.0 store engine (not in this repo): writes values into a growable byte array. Every item is a tag byte and
// fixed-width big-endian data: 'U' number, 'P' type id, 'J' length (4 bytes each), 'B' 'S' 'C' 'I'
// 'L' 'F' 'D' 'Z' scalars (1, 2, 2, 4, 8, 4, 8, 1 bytes), 'T' string, 'G' BigInteger, 'M' BigDecimal,
// 'O' Locale (4-byte length + UTF-8 text), 'A' primitive array (component name, 4-byte length, tagged
// elements), 'W' date (see VUT), 'R' reference (see RFV). A null is u(0).
package com.fenvedex.o;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class TYW {

    byte[] m_bytes = new byte[256];
    int m_pos;

    public TYW(TYM typeManager, boolean b) {
    }

    public int c() { return m_pos; }

    public void g(int pos) { m_pos = pos; }

    public byte[] a() { return m_bytes; }

    public byte[] s() { return Arrays.copyOf(m_bytes, m_pos); }

    public void h(byte[] bytes) {
        room(bytes.length);
        System.arraycopy(bytes, 0, m_bytes, m_pos, bytes.length);
        m_pos += bytes.length;
    }

    public void u(int value) { num('U', value, 4); }

    public void P(int typeId) { num('P', typeId, 4); }

    public void J(int length) { num('J', length, 4); }

    /** Patches the number u(0) wrote at pos with the count of bytes after it up to c(). */
    public void S(int pos) {
        final int end = m_pos;
        m_pos = pos + 1;
        put(end - pos - 5, 4);
        m_pos = end;
    }

    public void writeSByteValue(byte value) { num('B', value, 1); }

    public void writeCharValue(char value) { num('C', value, 2); }

    public void writeSInt16Value(short value) { num('S', value, 2); }

    public void writeSInt32Value(int value) { num('I', value, 4); }

    public void writeSInt64Value(long value) { num('L', value, 8); }

    public void writeFloatValue(float value) { num('F', Float.floatToRawIntBits(value), 4); }

    public void writeDoubleValue(double value) { num('D', Double.doubleToRawLongBits(value), 8); }

    public void writeBooleanValue(boolean value) { num('Z', value ? 1 : 0, 1); }

    public void writeStringValue(String value) {
        if (value == null) {
            u(0);
            return;
        }
        tag('T');
        str(value);
    }

    public void writeBigIntValue(BigInteger value) {
        tag('G');
        str(value.toString());
    }

    public void writeDecimalValue(BigDecimal value) {
        tag('M');
        str(value.toString());
    }

    /** Writes a Locale or a primitive array. */
    public void writeElement(UTY metadata, Object value) {
        if (value instanceof Locale) {
            tag('O');
            str(value.toString());
            return;
        }
        final int length = Array.getLength(value);
        tag('A');
        str(value.getClass().getComponentType().getName());
        put(length, 4);
        for (int i = 0; i < length; i++) {
            final Object e = Array.get(value, i);
            if (e instanceof Boolean z) writeBooleanValue(z);
            else if (e instanceof Character ch) writeCharValue(ch);
            else if (e instanceof Byte x) writeSByteValue(x);
            else if (e instanceof Short x) writeSInt16Value(x);
            else if (e instanceof Integer x) writeSInt32Value(x);
            else if (e instanceof Long x) writeSInt64Value(x);
            else if (e instanceof Float x) writeFloatValue(x);
            else writeDoubleValue((Double)e);
        }
    }

    void tag(char tag) {
        room(1);
        m_bytes[m_pos++] = (byte)tag;
    }

    void put(long value, int width) {
        room(width);
        for (int i = width - 1; i >= 0; i--) {
            m_bytes[m_pos++] = (byte)(value >> (8 * i));
        }
    }

    void num(char tag, long value, int width) {
        tag(tag);
        put(value, width);
    }

    void str(String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        put(bytes.length, 4);
        h(bytes);
    }

    void room(int count) {
        if (m_pos + count > m_bytes.length) {
            m_bytes = Arrays.copyOf(m_bytes, Math.max(2 * m_bytes.length, m_pos + count));
        }
    }
}
