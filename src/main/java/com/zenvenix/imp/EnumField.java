/*
 * Schema field typed by a named enum; its type name and schema encoding both come from that name.
 */
package com.zenvenix.imp;

/**
 * An enum field.
 */
public class EnumField extends Field {

    private String enumName;

    public EnumField(String nameIn, String enumNameIn) {
        super(nameIn, EnumType);
        enumName = enumNameIn;
    }


    public String getTypeName(){
        return enumName;
    }

    /**
     * The severClassName flag is ignored here.
     */
    void encodeType( StringBuffer result, boolean severClassName ) {
        SchemaManager.encodeEnumType(enumName, result);
    }
}
