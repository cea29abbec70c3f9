// Stand-in for the new 2.0 store engine (not in this repo): the type manager. It builds user classes with ASM, keeps their
// definitions, and gives every type (user or not) one id: 1, 2, 3... in order of first request.
package com.fenvedex.o;

import com.fenvedex.spi.OType;
import java.util.ArrayList;
import java.util.HashMap;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class TYM {

    final Loader m_loader;
    /** Class of each type; type id - 1 is the index. */
    final ArrayList<Class<?>> m_classes = new ArrayList<>();
    /** Class name (Class.getName()) to type. */
    final HashMap<String, OType> m_types = new HashMap<>();
    /** User class name to definition. */
    final HashMap<String, TDF> m_defs = new HashMap<>();

    public TYM(MST store, ClassLoader parent, SCM schema, UNI unit, Object a, JPE b, boolean c) {
        m_loader = new Loader(parent);
    }

    /** Builds a public class with a public no-arg constructor whose super class is def.u(). */
    public Class<?> b(String name, TDF def, boolean b) {
        final String superName = def.u() == null ? "java/lang/Object" : def.u().replace('.', '/');
        final ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name.replace('.', '/'), null, superName, null);
        final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        return m_loader.define(name, cw.toByteArray());
    }

    /** The type manager keeps the definitions itself (see p). */
    public TYM u() { return this; }

    public void p(Class<?> type, TDF def) { m_defs.put(type.getName(), def); }

    public Class<?> L(String name) {
        try {
            return Class.forName(name, false, m_loader);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public OType R(Class<?> type) {
        return m_types.computeIfAbsent(type.getName(), name -> {
            m_classes.add(type);
            final TDF def = m_defs.get(name);
            return new OType(m_classes.size(), def != null && (def.m_flags & 1) != 0);
        });
    }

    public OType P(String name) { return R(L(name)); }

    public OType x(int id) { return R(m_classes.get(id - 1)); }

    public UTY t() { return new UTY(); }

    /** Defines the user classes; its parent (the converter) resolves their super classes. */
    static final class Loader extends ClassLoader {

        Loader(ClassLoader parent) { super(parent); }

        Class<?> define(String name, byte[] bytes) { return defineClass(name, bytes, 0, bytes.length); }
    }
}
