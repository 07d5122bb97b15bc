package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 *  Represents the Signature Attribute.
 *  Formatted as: ConstUtf8
 *
 */
public class SignatureAttribute extends ClassAttribute {
	public static final String expectedAttrName = "Signature";

	/**
	 * The data is one u2 constant pool index, hence 2 bytes.
	 */
	private static final int attributeLength = 2; // Length of attribute

	private ConstUtf8 signature; //signature string

	public ConstUtf8 signature() { return signature; }

	/**
	 * write emits the new constant's own index, so it must come from the pool being written.
	 */
	public void setSignature(ConstUtf8 newSignature){
		signature = newSignature;
	}

	/**
	 * Construct a SignatureAttribute
	 *
	 * @param attributeName the attribute name.
	 * @param sig the signature string.
	 */
	public SignatureAttribute(ConstUtf8 attributeName, ConstUtf8 sig){
		super(attributeName);
		assert(attributeName.asString().equals(expectedAttrName));
		signature = sig;
	}

	/**
	 * Read in an SignatureAttribute from an input stream.
	 *
	 * @param attributeName the previously read attribute name.
	 * @param dis the input stream from which to read attribute data.
	 * @param c the list of constants for this classfile.
	 * @return the attribute that was read in.
	 */
	static SignatureAttribute read(ConstUtf8 attributeName, DataInputStream dis,
			ConstantPool c) throws IOException{

		int signatureIndex = dis.readUnsignedShort();
		// The entry at this index must be a ConstUtf8, or the cast throws ClassCastException.
		ConstUtf8 sig = (ConstUtf8) c.constantAt(signatureIndex);
		return new SignatureAttribute(attributeName, sig);
	}

	@Override
	void write(DataOutputStream dos) throws IOException {
		dos.writeShort(attrName().getIndex()); // Write the attribute name index
		dos.writeInt(attributeLength); // Write the attribute length
		// Total output is 8 bytes: 2 for the name index, 4 for the length and 2 for this index.
		dos.writeShort(signature.getIndex()); // Write the signature index
	}

	@Override
	void print(PrintStream ps, int level) {
		ClassPrint.spaces(ps, level);
		ps.println("Signature: " + signature.asString());
	}
}
