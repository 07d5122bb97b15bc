/*
 * Base schema field, extended by the other field kinds. encode writes a prefix, the field name and
 * ';', then delegates the type part to encodeType, which subclasses override. The base encodeType
 * encodes the stored type code as a primitive type.
 */
package com.zenvenix.imp;

/**
 * A schema field.
 */
public class Field extends com.zenvenix.Field {

    public Field(String nameIn, byte typeIn) {
        super(nameIn, typeIn);
    }

    /**
     * The prefix is 'I' when isIndexable() is true and 'M' otherwise, so an indexable field named
     * "x" starts with "Ix;" and the encodeType output follows.
     */
    public void encode( StringBuffer result, boolean fullyQualifyClassNames ) {
        result.append((isIndexable() ? 'I' : 'M') + name + ';');
        encodeType(result,fullyQualifyClassNames);
    }

    void encodeType( StringBuffer result, boolean fullyQualifyClassNames ) {
        SchemaManager.encodePrimitiveType(type, result);
    }

    /**
     * Codes 1 through 11 count as primitive. Code 12, which ClassField passes as its type, and any
     * higher code do not.
     */
    protected boolean isGTSPrimitiveType(byte type) {
        return (type > 0) && (type < 12);
    }

    public String getTypeName(){
        return getBasicTypeName(type);
    }

    /**
     * Codes 1 to 9 map to type names. Any other code leaves the result as "", so getTypeName
     * returns an empty string for it.
     */
    protected String getBasicTypeName(byte basicType){
        String result = "";
        switch (basicType){
            case 1: // PRIMITIVE_TYPE_BYTE
                result = "byte";
                break;
            case 2: // PRIMITIVE_TYPE_CHAR
                result = "char";
                break;
            case 3: // PRIMITIVE_TYPE_SHORT
                result = "short";
                break;
            case 4: // PRIMITIVE_TYPE_INT
                result = "int";
                break;
            case 5: // PRIMITIVE_TYPE_LONG
                result = "long";
                break;
            case 6: // PRIMITIVE_TYPE_FLOAT
                result = "float";
                break;
            case 7: // PRIMITIVE_TYPE_DOUBLE
                result = "double";
                break;
            case 8: // PRIMITIVE_TYPE_BOOLEAN
                result = "boolean";
                break;
            case 9: // PRIMITIVE_TYPE_STRING
                result = "String";
                break;
        }
        return result;
    }

}
