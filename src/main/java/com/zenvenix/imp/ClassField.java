package com.zenvenix.imp;

import com.zenvenix.IPersistent;
import com.zenvenix.SchemaException;

import java.lang.reflect.Modifier;

/**
 * Class reference field. Object type is known.
 */
public class ClassField extends Field {

    private String className;           // name of object class
    boolean isInterface;                // Is classname an interface?
    boolean isEmbeddedField = false;    // Set to true if this field is embedded.


    public ClassField( String nameIn, String classNameIn, boolean isInterfaceIn ) {
        super( nameIn, (byte) 12 ); // CLASS_FIELD

        className = classNameIn;
        isInterface = isInterfaceIn;
    }


    /**
     * getClassName method
     * @return String containing name of class type that this reference
     * must accept
     */
    public String getClassName() {
        return className;
    }


    void encodeType(
            StringBuffer result, boolean severClassName )
    {
        // 'E' marks embedding; the class or interface encoding then follows exactly as for a
        // non-embedded field.
        if ( isEmbeddedField ) {
            result.append( 'E' ); // Because the tc table uses 'E'

            // If the class cannot be loaded, the exception is ignored, the two checks below are
            // skipped and encoding still proceeds.
            Class c = null;
            try {
                c = Class.forName( this.className );
            } catch ( ClassNotFoundException ngex ) { }// ignore

            // An embedded class must implement IPersistent.
            if ( c != null && !( IPersistent.class.isAssignableFrom(c)) ) {
                throw new SchemaException( "The class \"" + this.className +
                        "\" associated with the embedded field \"" +
                        this.getName() + "\" "+
                        "must implement the com.zenvenix.IPersistent interface."
                );
            }
			
			// abstract class? that's a no-no
			if (c != null && Modifier.isAbstract(c.getModifiers())) {
				throw new SchemaException( "The class \"" + this.className +
								"\" associated with the embedded field \"" +
								this.getName() + "\" "+
								"must not be abstract."
				);
			}
        }

        // Interface fields are encoded without severClassName.
        if( isInterface ) {
            SchemaManager.encodeInterfaceType(className,result);
        }else{
            SchemaManager.encodeClassType(className,result,severClassName);
        }
    }


    public String getTypeName(){
        return this.className;
    }


    /**
     * makeEmbedded with no element count.
     */
    public com.zenvenix.Field makeEmbedded()
    {
        // Interfaces are rejected here; abstract classes are rejected only later, when encodeType
        // runs.
        if ( isInterface ) {
            throw new IllegalArgumentException( "\"" + name + "\" " +
                    "cannot be embedded, since it is an interface type" );
        }

        // Returns this for chaining; calling it again has no further effect.
        isEmbeddedField = true; 
        return this;
    }

    /** returns isEmbeddedField */
     public boolean isEmbedded(){
        return isEmbeddedField;
    }
}
