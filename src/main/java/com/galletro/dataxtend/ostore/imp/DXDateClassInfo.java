/*
 * Describes DXDate's stored layout to the ClassInfo registry as three fields: the long time value,
 * the parent entity reference typed as IPersistentEntity, and the attribute number. DXDate's
 * initializeContents and flushContents read and write these as fields 1 to 3, and create() builds
 * an empty DXDate for the store to fill.
 */
package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Field;
import com.zenvenix.IPersistent;

class DXDateClassInfo extends ClassInfo {

	private Field[] fields;
	
	public DXDateClassInfo() {
		theClass = DXDate.class;
		theClassName = theClass.getName();
		fields = new Field[3];
		fields[0] = Field.createLong     ("fastTime");
		fields[1] = Field.createInterface("parentEntity", "com.galletro.dataxtend.ostore.IPersistentEntity");
		fields[2] = Field.createInt      ("parentAttributeNumber");
		initialized = true;
	}

		
	public IPersistent create() {
		return new DXDate(this);
	}
	
	
	public Class getPersistentSuperClass() {
		return Object.class;
	}


	public Field[] getFields() {
		return fields;
	}
		

	public Class getClassDescriptor() {
		return theClass;
	}
}
