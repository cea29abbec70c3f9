/*
 * Describes a primitive type by its primitive code and derives both its Java class and its array
 * type from that code. It also lets the type accept another type whose id is
 * PRIMITIVE_WRAPPER_DELTA (17) lower.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv1.common.OldUtils;

public final class OldPrimitiveTypeInfo extends OldComponentTypeInfo {

    public OldPrimitiveTypeInfo(OldTypeManager typeManager, int primitiveCode, int typeId) {
        super(typeManager, OldUtils.getPrimitiveClass(primitiveCode), typeId);
        m_primitiveCode = primitiveCode;
    }
    
    public final Class getTypeClass() {
        return OldUtils.getPrimitiveClass(m_primitiveCode);
    }

    public int getTypeCode() {
        return m_primitiveCode;
    }
    
    protected OldArrayTypeInfo createArrayTypeInfo() {
        return new OldPrmArrayTypeInfo(m_typeManager, "[" + OldUtils.getPrimitiveChar(m_primitiveCode),
                                    m_primitiveCode, this);
    }
    
    public boolean isAssignableFrom(OldTypeInfo otherType) {
        // With the delta at 17, a type with id 22 accepts one with id 5, on top of any class-based
        // match from the parent.
        return super.isAssignableFrom(otherType)
            || (getTypeId() - otherType.getTypeId() == PRIMITIVE_WRAPPER_DELTA); // compare primitive to wrapper
    }

}
