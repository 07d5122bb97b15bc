package com.zenvenix.imp;

/**
 * A String field, stored by reference or, once made embedded, in the object itself as a two-byte
 * length followed by up to a maximum number of two-byte chars.
 */
public class StringField extends Field {
    private int maxEmbeddedLength;

    public StringField(String nameIn) {
        super(nameIn, StringType);
    }

    void encodeType( StringBuffer result, boolean fullyQualifyClassNames ) {
        if (isEmbedded()) {
            // the length takes the place of one more char, e.g. a maximum of 5 gives "E[6]l"
            result.append("E[" + (maxEmbeddedLength + 1) + "]");
            SchemaManager.encodePrimitiveType(CharType, result);
        } else {
            super.encodeType(result, fullyQualifyClassNames);
        }
    }

    public boolean isEmbedded() {
        return maxEmbeddedLength > 0;
    }

    public int getMaxEmbeddedLength() {
        return maxEmbeddedLength;
    }

    public com.zenvenix.Field makeEmbedded(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("The embedded string field \"" + name
                    + "\" must have a positive length, not:" + length);
        }
        maxEmbeddedLength = length;
        return this;
    }
}
