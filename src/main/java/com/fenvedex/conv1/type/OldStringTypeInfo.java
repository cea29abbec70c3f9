/*
 * Handles java.lang.String values and reports STRING_CODE. It either skips a string in the buffer
 * or reads it and writes it directly as a string value.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

public final class OldStringTypeInfo extends OldTypeInfo {

    public OldStringTypeInfo(OldTypeManager typeManager, int typeId) {
        super(typeManager, "java.lang.String", typeId);
    }

    public int getTypeCode() {
        return STRING_CODE;
    }


    public void skipElement(OldBuffer content) {
        content.skipString();
    }
    
    
    public void convertObject(OldBuffer content, boolean skipKnownTypes,
                                                ConvertManager convManager, TYW writer) {
        writer.writeStringValue(content.readString());

    }

}
