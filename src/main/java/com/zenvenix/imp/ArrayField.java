package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.SchemaException;

/**
 * Array reference field. Element type is either a basic type, or an array
 * of references.
 */
public class ArrayField extends Field {

    private byte    elementType;        // encoding of elementClassType
    private String  elementClassType;
    private int dimensions;
    /**
     * Set only by makeEmbedded; stays 0 for a field that is not embedded.
     */
    private int embeddedElementCount; // Non-zero if this array field is embedded.
    boolean isEmbeddedField = false; // Set to true if this array field is embedded.

    public ArrayField(
            String nameIn, byte basicType, String classTypeIn, int dimensionsIn
    ) {
        super(nameIn, ArrayType);

        elementType = basicType;
        elementClassType = classTypeIn;
        dimensions = dimensionsIn;
    }

    public ArrayField(
            String nameIn, byte basicType, int dimensionsIn
    ) {
        super(nameIn, ArrayType);

        elementType = basicType;
        elementClassType = null;
        dimensions = dimensionsIn;
    }

    void encodeType( StringBuffer result, boolean severClassName ) {
        // An embedded array encodes its fixed length instead of its dimensions, e.g. a count of 5
        // gives "E[5]".
        if ( isEmbeddedField ) {
            result.append( 'E' ); // Because the tc table uses 'E'
            result.append( "[" + this.embeddedElementCount + "]" );
        } else {
            // Top level lazy arrays disallowed; don't allow schema generation
            if ((elementType == LocalLazyReferenceType) || (elementType == FullLazyReferenceType)) {
                throw new SchemaException(
                        "field \"" + name + "\" must be embedded; " +
                        "top level lazy reference arrays are not currently supported."
                );
            }

            // One "[]" per dimension, e.g. 2 dimensions give "[][]".
            for ( int i = 0; i < dimensions; i++ )
                result.append( "[]" );
        }

        // Codes 1 to 11 are basic types, 12 a class and 13 an interface; any other code is fatal.
        // Embedded arrays with codes 10 and 11 reach here; non-embedded ones were rejected above.
        if ( isGTSPrimitiveType( elementType ) )
            SchemaManager.encodePrimitiveType( elementType, result );
        else if ( elementType == ClassType )
            SchemaManager.encodeClassType( elementClassType, result,
                    severClassName );
        else if ( elementType == InterfaceType )
            SchemaManager.encodeInterfaceType( elementClassType, result );
        else
            throw new FatalInternalException(
                    "ArrayField.encodeType() unknown type");
    }


    /** returns isEmbeddedField */
    @Override
    public final boolean isEmbedded(){
        return isEmbeddedField;
    }


    /**
     * getElementType method
     * @return byte corresponding to the type of the array elements
     */
    public int getElementType()
    {
        return elementType;
    }


    /**
     * getElementClassType method
     * @return String containing the class name of the array elements, or null for basic types.
     */
    public String getElementClassType()
    {
        return elementClassType;
    }


    /**
     * getDimensions method
     * @return the number of array dimensions in the field
     */
    public int getDimensions()
    {
        return dimensions;
    }

    /** 
     * getEmbeddedElementCount method
     *
     * return number of elements in the embedded array.
     */
    public int getEmbeddedElementCount()
    {
        return embeddedElementCount;
    }

    /**
     * return the type name of the array: the element class name, or the
     * basic type name when there is no element class, followed by one
     * "[]" per dimension.
     */
    public String getTypeName(){
        // E.g. element class "Foo" with 2 dimensions gives "Foo[][]"; basic code 4 with 1
        // dimension gives "int[]".
        StringBuffer result = new StringBuffer();
        if (elementClassType != null)
            result.append(elementClassType);
        else{
            result.append(getBasicTypeName(elementType));
        }
        for(int i = 0; i < dimensions; i++)
            result.append("[]");
        return result.toString();
    }

    /** 
     * A function to check if the array object is a valid embedded 
     * array for this field?
     *
     * Note that the parameter o is an Object because extracting 
     * the object value using getField will cause it to be converted
     * into a wrapper. We cannot tell the difference between the boxed
     * value and when it was intended anyway.
     *
     * We will allow falsely positive results if the array of values 
     * is symmetric.
     */
    boolean verifyEmbeddedArray(Object o){
        // Null for an object that is not an array, which is rejected; o itself must not be null.
        Class c = o.getClass().getComponentType();
        if(c==null){
            return false;
        }
        // check the number of elements
        if(getEmbeddedElementCount() != Utilities.getArrayElementCount(o)){
            return false;
        }
        // the component type's component type should be null,
        // otherwise, we have more than 1 dimension.
        if(c.getComponentType()!=null) return false;

        // Only single-dimension arrays of the right length reach here; the component must be
        // primitive for basic element types and a reference type otherwise.
        if(elementClassType==null){
            // we allow putting any type for 
            // primitive basic types. We rely on the user getting
            // the types to match correctly. The alternative is
            // to only allow specific type description, but 
            // complicated user programs should be able to 
            // do fancy promotions of primitive types.
            return c.isPrimitive();
        }else {
            // the component type cannot be a primitive type
            return !(c.isPrimitive());
        }
    }

    public com.zenvenix.Field makeEmbedded( int cnt)
    {
        // Zero or negative lengths are rejected before any state changes.
        if(cnt <= 0) {
            throw new IllegalArgumentException("The embedded field \"" +
                    name + "\" " +
                    "must have a positive array length, not:" + cnt );
        }
        // Only fields with 0 or 1 dimensions pass.
        if( this.getDimensions() > 1 ) {
            throw new IllegalArgumentException(" The embedded field \"" +
                    name +
                    "\" must be a single dimensional array." );
        }

        // Returns this for chaining; a later call replaces the element count.
        isEmbeddedField = true;
        this.embeddedElementCount = cnt;
        return this;
    }


}
