/*
 * Reads, writes and prints one class-file annotation: its type name from the constant pool and an
 * ordered list of element name/value pairs. read consumes the u2 type index, the u2 pair count,
 * and then each pair's name index and value, handing each value to AnnotationElementValue.read.
 * write emits the same layout in the same order, using each constant's getIndex. Lookups by
 * element name scan the list from the start.
 */
package com.zenvenix.filter.classfile;

import com.zenvenix.filter.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Represents an annotation, for the AnnotationsAttribute.
 * <br/><hr/><br/>
 * Class file layout:
 * <pre>
 * <code>
 *   annotation {
 *     u2 type_index;
 *     u2 num_element_value_pairs;
 *     {   u2 element_name_index;
 *         element_value value;
 *     }  element_value_pairs[num_element_value_pairs];
 *   }
 * </code>
 * </pre>
 */
public class Annotation {

	/**
	 * Holds the type descriptor string, which getUserType turns into source form through
	 * Descriptor.userFieldSig.
	 */
	private ConstUtf8 type;
	/** List of key-value pairs. */
	private List<Pair<ConstUtf8, AnnotationElementValue>> nameValuePairs;
	
	public static Annotation  read(DataInputStream din, ConstantPool cp) throws IOException {
		// The cast throws ClassCastException if the indexed pool entry is not a ConstUtf8, and the
		// same holds for each element name below.
		final ConstUtf8 type = (ConstUtf8) cp.constantAt(din.readUnsignedShort());
		final int nameValuePairCount = din.readUnsignedShort();
		final List<Pair<ConstUtf8, AnnotationElementValue>> nvps = new Vector<Pair<ConstUtf8, AnnotationElementValue>>();
		for(int i=0; i<nameValuePairCount; i++) {
			final ConstUtf8 name = (ConstUtf8) cp.constantAt(din.readUnsignedShort());
			final AnnotationElementValue value = AnnotationElementValue.read(din, cp);
			nvps.add(new Pair<ConstUtf8, AnnotationElementValue>(name, value));
		}
		return new Annotation(type, nvps);
	}

	void write(DataOutputStream dout) throws IOException {
		dout.writeShort(type.getIndex());
		final int nameValuePairCount = nameValuePairs.size();
		// writeShort keeps only the low 16 bits, so the count fits a u2 only while the list holds
		// at most 0xFFFF pairs, a limit the asserts check only when assertions are enabled.
		dout.writeShort(nameValuePairCount);
		for(int i=0; i<nameValuePairCount; i++) {
			final Pair<ConstUtf8, AnnotationElementValue> nvp = nameValuePairs.get(i);
			final ConstUtf8 name = nvp.getFirst();
			final AnnotationElementValue value = nvp.getSecond();
			dout.writeShort(name.getIndex());
			value.write(dout);
		}
	}

	void print(StringBuilder sb) {
		sb.append("{type: ");
		sb.append(type.asString());
		final int numPair = nameValuePairs.size();
		sb.append(" Number of name-value pairs - ");
		sb.append(numPair);
		for(int i=0; i<numPair; i++) {
			sb.append(" {");
			final Pair<ConstUtf8, AnnotationElementValue> nvp = nameValuePairs.get(i);
			sb.append(nvp.getFirst().asString()).append(" ");
			nvp.getSecond().print(sb);
			sb.append("} ");
		}
	}

	public Annotation(final ConstUtf8 type, final List<Pair<ConstUtf8, AnnotationElementValue>> nameValuePairs) {
		this.type = type;
		assert nameValuePairs.size() <= 0xFFFF;
		this.nameValuePairs = nameValuePairs;
	}

	public String getUserType() {
		return Descriptor.userFieldSig(type.asString());
	}

	public ConstUtf8 getType() {
		return type;
	}

	public void setType(final ConstUtf8 type) {
		this.type = type;
	}

	public int getNumPairs() {
		return nameValuePairs.size();
	}

	/** 
	 * Retrieves the value stored for the given key.
	 * Returns null iff the key doesn't exist.
	 */
	public AnnotationElementValue getValue(final String name) {
		// Comparison is exact and case-sensitive, and if two pairs share a name the first one in
		// list order is returned.
		for(final Pair<ConstUtf8, AnnotationElementValue> nvp : nameValuePairs) {
			if(nvp.getFirst().asString().equals(name)) {
				return nvp.getSecond();
			}
		}
		return null;
	}

	public List<Pair<ConstUtf8, AnnotationElementValue>> getNameValuePairs() {
		// The view blocks changes through it but still reflects any changes made to the underlying
		// list.
		return Collections.unmodifiableList(nameValuePairs);
	}

	/**
	 * The given list is stored as is, so later changes the caller makes to it change this
	 * annotation too.
	 */
	public void setNameValuePairs(final List<Pair<ConstUtf8, AnnotationElementValue>> nameValuePairs) {
		assert nameValuePairs.size() <= 0xFFFF;
		this.nameValuePairs = nameValuePairs;
	}
}
