// Stand-in for the new 2.0 store engine (not in this repo): the store. The new file is UTF-8 text, one line each:
//   type <id> <name> super=<name or -> <entity|embeddable>[ abstract] fields=<f>:<type>,... indexes=<path>[*],...
//   type <id> <name>                       (a type that is not a user type)
//   object <oid> <TypeName> {f1=v1, f2=v2}
//   root <name> = <value>
//   header 22=<v> 23=<v>
// Values are decoded from the TYW bytes (see TYW for the format).
package com.fenvedex.o;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringJoiner;

public final class MST {

    final LGR m_file = new LGR();
    TYM m_typeManager;
    int m_typesWritten;
    /** The update being decoded and the read position in it. */
    byte[] m_bytes;
    int m_pos;

    /** Creates or truncates the file at path, and the log at path + ".log". */
    public static MST ap(CFG config, QRM mode, String path, int n) {
        config.m_logger.open(path + ".log");
        final MST store = new MST();
        store.m_file.open(path);
        return store;
    }

    public void aD(TYM typeManager) { m_typeManager = typeManager; }

    public TYM YG() { return m_typeManager; }

    public void N(int n) {
    }

    public MST Z7() { return this; }

    public TYD Z4(int index) { return new TYD(index); }

    /** Writes the header line from the key, value pairs. */
    public void Z3(Object a, boolean b, Object c, Object d, int[] header, int e, boolean f) {
        final StringBuilder sb = new StringBuilder("header");
        for (int i = 0; i < header.length; i += 2) {
            sb.append(' ').append(header[i]).append('=').append(header[i + 1]);
        }
        m_file.e(sb.toString());
    }

    public void Z6() { m_file.close(); }

    /** Writes the types registered since the last batch, then one line per update. */
    public void YO(Object a, VLS batch, long b) {
        while (m_typesWritten < m_typeManager.m_classes.size()) {
            m_file.e(typeLine(++m_typesWritten));
        }
        for (int i = 0; i < batch.m_updates.size(); i++) {
            final PRU update = batch.m_updates.get(i);
            m_bytes = update.m_bytes;
            m_pos = 0;
            if (update.m_key instanceof STV root) {
                m_file.e("root " + root.m_name + " = " + value());
            }
            else {
                item(); // the two leading u(0) of an object record
                item();
                final String name = typeName(batch.m_typeIds.get(i));
                m_file.e("object " + ((SLV)update.m_key).m_oid + " " + name + " "
                        + fields(name, m_bytes.length));
            }
        }
    }

    String typeLine(int id) {
        final Class<?> type = m_typeManager.m_classes.get(id - 1);
        final TDF def = m_typeManager.m_defs.get(type.getName());
        if (def == null) {
            return "type " + id + " " + type.getTypeName();
        }
        final StringJoiner fields = new StringJoiner(",");
        for (final MDF field : def.m_fields) {
            fields.add(field.m_name + ":" + field.m_type.m_name);
        }
        final StringJoiner indexes = new StringJoiner(",");
        for (final Object index : def.m_indexes) {
            final IXD ixd = (IXD)index;
            indexes.add(String.join(",", ixd.m_paths) + (ixd.m_optimized ? "*" : ""));
        }
        return "type " + id + " " + type.getName()
                + " super=" + (def.m_superName == null ? "-" : def.m_superName)
                + ((def.m_flags & 1) != 0 ? " entity" : " embeddable")
                + ((def.m_flags & 0x100) != 0 ? " abstract" : "")
                + " fields=" + fields + " indexes=" + indexes;
    }

    String typeName(int id) { return m_typeManager.m_classes.get(id - 1).getTypeName(); }

    /** Persistent field names of a user type: the super type's first (recursively), then its own. */
    void fieldNames(String typeName, ArrayList<String> names) {
        final TDF def = m_typeManager.m_defs.get(typeName);
        if (def.m_superName != null) {
            fieldNames(def.m_superName, names);
        }
        for (final MDF field : def.m_fields) {
            if (field.v()) {
                names.add(field.m_name);
            }
        }
    }

    /** {f1=v1, f2=v2} from the values up to end; values beyond the field names are unnamed. */
    String fields(String typeName, int end) {
        final ArrayList<String> names = new ArrayList<>();
        fieldNames(typeName, names);
        final StringJoiner sj = new StringJoiner(", ", "{", "}");
        for (int i = 0; m_pos < end; i++) {
            sj.add((i < names.size() ? names.get(i) + "=" : "") + value());
        }
        return sj.toString();
    }

    /** len values, or len key=value pairs, between open and close. */
    String elements(int length, boolean pairs, String open, String close) {
        final StringJoiner sj = new StringJoiner(", ", open, close);
        for (int i = 0; i < length; i++) {
            sj.add(pairs ? value() + "=" + value() : value());
        }
        return sj.toString();
    }

    String value() {
        final char tag = (char)m_bytes[m_pos++];
        switch (tag) {
            case 'U': {
                final int size = (int)num(4);
                return size == 0 ? "null" : composite(m_pos + size);
            }
            case 'R': {
                final String name = typeName((int)num(4));
                return "ref " + name + "#" + num(8);
            }
            case 'B': return String.valueOf((byte)num(1));
            case 'S': return String.valueOf((short)num(2));
            case 'I': return String.valueOf((int)num(4));
            case 'L': return String.valueOf(num(8));
            case 'F': return String.valueOf(Float.intBitsToFloat((int)num(4)));
            case 'D': return String.valueOf(Double.longBitsToDouble(num(8)));
            case 'Z': return String.valueOf(num(1) != 0);
            case 'C': return "'" + (char)num(2) + "'";
            case 'T': return "\"" + str().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            case 'G':
            case 'M': return str();
            case 'O': return "java.util.Locale(" + str() + ")";
            case 'A': {
                final String component = str();
                return elements((int)num(4), false, component + "[", "]");
            }
            case 'W': {
                final String className = str();
                final long time = num(8);
                final long nanos = num(4);
                return className + "(" + time
                        + (className.equals("java.sql.Timestamp") ? ";nanos=" + nanos : "") + ")";
            }
            default: throw new InternalException();
        }
    }

    /** After u(size): P(typeId), then u(0) and the fields of a user type, or J(length) and elements. */
    String composite(int end) {
        final Class<?> type = m_typeManager.m_classes.get(item() - 1);
        if (m_bytes[m_pos] == 'U') {
            item();
            return type.getTypeName() + fields(type.getName(), end);
        }
        final int length = item();
        return Map.class.isAssignableFrom(type)
                ? elements(length, true, type.getTypeName() + "{", "}")
                : elements(length, false, type.getTypeName() + "[", "]");
    }

    /** A tagged 4-byte number (U, P or J). */
    int item() {
        m_pos++;
        return (int)num(4);
    }

    /** A signed big-endian number of width bytes. */
    long num(int width) {
        long value = m_bytes[m_pos++];
        for (int i = 1; i < width; i++) {
            value = (value << 8) | (m_bytes[m_pos++] & 0xFF);
        }
        return value;
    }

    String str() {
        final int length = (int)num(4);
        m_pos += length;
        return new String(m_bytes, m_pos - length, length, StandardCharsets.UTF_8);
    }
}
