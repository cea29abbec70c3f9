/*
 * Base description of a type in the old format, holding the type manager, class name, a lazily
 * resolved Class, the id and a cached array type. Subclasses supply skipElement and convertObject
 * to read values from an OldBuffer. Ids flow through setTypeId into the object id and into any
 * array type already created. Array types are built on demand and registered in the type manager's
 * cache. Assignability is checked first by packed id and then by the Java classes.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.common.OldTypeCodes;
import com.fenvedex.o.TYW;

public abstract class OldTypeInfo  extends OldObjectRef implements Comparable, OldTypeIds, OldTypeCodes {

    protected OldTypeManager m_typeManager;
    String m_className;
    protected Class m_class;
    protected int m_typeId;
    protected int m_typeIdAndDim;
    protected OldArrayTypeInfo m_arrayTypeInfo; // array type of this type
    protected int m_primitiveCode;

    protected OldTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        this(typeManager, typeId);
        m_className = className;
    }
	
    protected OldTypeInfo(OldTypeManager typeManager, Class type, int typeId) {
        this(typeManager, typeId);
        m_class = type;
        m_className = type.getName();
    }

    protected OldTypeInfo(OldTypeManager typeManager, Class type, String className,
                                                    int typeId) {
        this(typeManager, typeId);
        m_class = type;
        m_className = className;
    }

    OldTypeInfo(OldTypeManager typeManager, int typeId) {
        m_typeManager = typeManager;
        // An id of 0 leaves the type unnumbered: m_typeId and m_typeIdAndDim stay 0 and no object
        // id is set until setTypeId is called.
        if (typeId != 0) setTypeId(typeId);
    }

    public void setTypeId(int typeId) {
        m_typeId = typeId;
        // The shift leaves the low four bits zero; for example id 5 gives 80, which
        // isAssignableFrom(int) compares against directly.
        m_typeIdAndDim = typeId << 4;
        setObjectId(typeId);
        // The call recurses, so an array type and any array type built from it all carry the same
        // id.
        if (m_arrayTypeInfo != null) // array types have the same ID
            m_arrayTypeInfo.setTypeId(typeId);
    }

    public final int getTypeId() {
        return m_typeId;
    }

    public int getTypeCode() {
        return OBJECT_CODE;
    }

    public int getArrayDim() {
        return 0;
    }

    public int getTypeIdAndDim() {
        return m_typeIdAndDim;
    }


    /**
     * Indicate if the definition of this type is a newer one then the
     * one found in disk as the same type (by type id).
     */
    public boolean isUpToDate() {
        return true;
    }

    public final OldTypeManager getTypeManager() {
        return m_typeManager;
    }

    public final String getClassName() {
        return m_className;
    }

    public final void setClassName(String newTypeName) {
        m_className = newTypeName;
    }

    public Class getTypeClass() {
        // Once a Class resolves it is cached, but if findClass yields null the lookup repeats on
        // every call.
        if (m_class == null)
            m_class = m_typeManager.findClass(m_className);
        return m_class;
    }

    public String getPrintableType() {
        return m_className;
    }




    public abstract void skipElement(OldBuffer content);

    /**
     * Advances the buffer past one primitive value. Booleans and bytes take 1 byte, shorts and
     * chars 2, floats 4 and doubles 8, while ints and longs are compressed values of variable
     * length.
     */
    static void skipPrimitive(int primitiveCode, OldBuffer content) {
       switch(primitiveCode) {
        case BOOLEAN_CODE:
        case BYTE_CODE:
            content.skip(1); 
            break;
        case SHORT_CODE:
        case CHAR_CODE:
            content.skip(2); 
            break;
        case INT_CODE:
            content.skipCompressedInt();
            break;
        case FLOAT_CODE:
            content.skip(4); 
            break;
        case LONG_CODE:
            content.skipCompressedLong();
            break;
        case DOUBLE_CODE:
            content.skip(8); 
            break;
        default: throw new RuntimeException("Internal Exception");
        }
    }

    public final OldArrayTypeInfo getArrayTypeInfo() {
        if (m_arrayTypeInfo == null) {
            m_arrayTypeInfo = createArrayTypeInfo();
            // The array type is created once per type and registered with the manager's cache at
            // that moment, and later calls return the same instance.
            m_typeManager.keepTypeInCache(m_arrayTypeInfo);
        }
        return m_arrayTypeInfo;
    }

    protected OldArrayTypeInfo createArrayTypeInfo() {
        // Builds the JVM array descriptor; for example "java.lang.String" becomes
        // "[Ljava.lang.String;".
        return new OldObjArrayTypeInfo(m_typeManager, "[L" + m_className + ";", this);
    }

    public final boolean isAssignableFrom(int aTypeIdAndDim) {
        if (aTypeIdAndDim == getTypeIdAndDim()) return true; // take primitives  - fast return

        // A packed value that differs from this type's is looked up here. A known type that is not
        // a user type, such as a wrapper, is rejected, while user types go on to the class-based
        // check.
        OldTypeInfo otherType = m_typeManager.getTypeInfo(aTypeIdAndDim);
        if (otherType != null && !(otherType instanceof OldUserTypeInfo))
            return false; // other is system type (Boolean, etc.) and not primitive
        else
            return isAssignableFrom(otherType);
    }
    
    public boolean isAssignableFrom(OldTypeInfo otherType) {
           // The identity check returns before any class is loaded. Otherwise both Class objects
           // must resolve and the target must be a supertype of the source.
           if (otherType == this) return true;
           Class toClass = this.getTypeClass();
           Class fromClass = otherType.getTypeClass();
           return toClass != null && fromClass != null && toClass.isAssignableFrom(fromClass);
    }

       



    public abstract void convertObject(OldBuffer oldData, boolean skipKnownTypes,
            ConvertManager convManager, TYW newData);


    final boolean tryWritingEmpty(ConvertManager convManager, TYW newData) {
        return false;
    }

}
