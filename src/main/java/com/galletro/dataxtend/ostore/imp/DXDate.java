package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.galletro.dataxtend.ostore.EntityException;
import com.galletro.dataxtend.ostore.IPersistentEntity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * A Date whose reads load the persistent state first, and whose writes mark it modified and report
 * the change to the parent entity.
 */
@SuppressWarnings("deprecation")
public class DXDate extends Date implements IPersistent {
	
	static final long serialVersionUID = -690195489696666394L;

	/**
	 * The parent entity, which is told through dxSetAttribute() when this date is modified.
	 * Held as Object; it is cast to IPersistentEntity only when the date is dirtied.
	 */
	private Object parentEntity = null;

	/**
	 * The attribute number in the entity that references this date. 
	 */
	private int parentAttributeNumber;

	/**
	 * Creates a copy of the given date that belongs to the given attribute of the parent entity.
	 */
	public DXDate(Date other, IPersistentEntity parent, int attributeNumber) {
		// A null source date throws here.
		super(other.getTime());
		parentEntity = parent;
		parentAttributeNumber = attributeNumber;
	}


	/**
	 * Used by DXDateClassInfo.create(); the fields are filled in later by initializeContents().
	 */
	public DXDate(ClassInfo info) {
	}

	public DXDate() {
	}

	public DXDate(long date) {
		super(date);
	}

	public DXDate(int year, int month, int date, int hrs, int min, int sec) {
		super(year, month, date, hrs, min, sec);
	}

	public DXDate(int year, int month, int date, int hrs, int min) {
		super(year, month, date, hrs, min);
	}

	public DXDate(int year, int month, int date) {
		super(year, month, date);
	}

	public DXDate(String arg0) {
		super(arg0);
	}

	public boolean after(Date other) {
		fetch();
		return super.after(other);
	}

	public boolean before(Date other) {
		fetch();
		return super.before(other);
	}

	public Object clone() {
		fetch();
		// The copy is transient and belongs to no entity, like Persistent.clone().
		DXDate copy = (DXDate) super.clone();
		copy.ref = null;
		copy.objectState = 0;
		copy.parentEntity = null;
		return copy;
	}

	public int compareTo(Date other) {
		fetch();
		return super.compareTo(other);
	}

	public boolean equals(Object other) {
		fetch();
		return super.equals(other);
	}

	public int getDate() {
		fetch();
		return super.getDate();
	}

	public int getDay() {
		fetch();
		return super.getDay();
	}

	public int getHours() {
		fetch();
		return super.getHours();
	}

	public int getMinutes() {
		fetch();
		return super.getMinutes();
	}

	public int getMonth() {
		fetch();
		return super.getMonth();
	}

	public int getSeconds() {
		fetch();
		return super.getSeconds();
	}

	public long getTime() {
		fetch();
		return super.getTime();
	}

	public int getTimezoneOffset() {
		fetch();
		return super.getTimezoneOffset();
	}

	public int getYear() {
		fetch();
		return super.getYear();
	}

	public int hashCode() {
		fetch();
		return super.hashCode();
	}

	public void setDate(int date) {
		dirty();
		super.setDate(date);
	}

	public void setHours(int hours) {
		dirty();
		super.setHours(hours);
	}

	public void setMinutes(int minutes) {
		dirty();
		super.setMinutes(minutes);
	}

	public void setMonth(int month) {
		dirty();
		super.setMonth(month);
	}

	public void setSeconds(int seconds) {
		dirty();
		super.setSeconds(seconds);
	}

	public void setTime(long time) {
		dirty();
		super.setTime(time);
	}

	public void setYear(int year) {
		dirty();
		super.setYear(year);
	}

	public String toGMTString() {
		fetch();
		return super.toGMTString();
	}

	public String toLocaleString() {
		fetch();
		return super.toLocaleString();
	}

	public String toString() {
		fetch();
		return super.toString();
	}

	//
	//  Code to make this object persistent
	//
	
	private static final ClassInfo classinfo = ClassInfo.register(new DXDateClassInfo());
	
	//-----------------------------------------------------------------------------------------------------------------------------------

	private transient ObjectReference ref;
	public transient byte objectState = 0;
	
	
	public void initializeContents(GenericObject gObj) {	
		// Calls super.setTime() so that loading does not run dirty() and report a change to the
		// parent. Field numbers 1 to 3 follow the order of the fields in DXDateClassInfo.
		super.setTime(gObj.getLongField(1, classinfo));
		parentEntity         = gObj.getClassField(2, classinfo);
		parentAttributeNumber = gObj.getIntField(3, classinfo);
	}


	public void clearContents() {
		// Goes to super so that clearing does not pass through the write barrier.
		super.setTime(0L);
	}


	public void flushContents(GenericObject gObj) {
		// Reads through super so that flushing does not trigger fetch().
		gObj.setLongField(1, super.getTime(), classinfo);
		gObj.setClassField(2, parentEntity, classinfo);
		gObj.setIntField  (3, parentAttributeNumber, classinfo);
	}

	
	public ObjectReference ODIgetRef() {
		return ref;
	}


	public void ODIsetRef(ObjectReference _ref) {
		ref = _ref;
	}


	public byte ODIgetState() {
		return objectState;
	}


	public void ODIsetState(byte _objectState) {
		objectState = _objectState;
	}


	/**
	 * Fetch the object from persistent storage.  This method is called from all
	 * read accesses to the object.
	 */
	private void fetch() {
		// A negative state means the contents are not loaded yet.
		if (objectState < 0) {
			ObjectManager.fetch(this);
		}
	}
	//--------------------------------------------------------------------------

	
	/**
	 * Mark the object as modified, so that it gets written to the database, and
	 * report the change to the parent entity.  This method is called from all
	 * write accesses to the object.
	 */
	private void dirty() {
		// Only objects whose state has bit 2 set are recorded as modified; a new transient date
		// with state 0 is never dirtied or reported.
		if ((objectState & 2) != 0) {
			ObjectManager.dirty(this);
			if(parentEntity != null){
				IPersistentEntity parent;
				// A parent that is not an IPersistentEntity fails only here, when the date is
				// modified, not when it is loaded.
				try{
					parent = (IPersistentEntity)parentEntity;
				}catch(ClassCastException e){
					throw new EntityException("Cannot modify this Date because the full definition of class "+parentEntity.getClass().getName()+" is not on the class path.");
				}
				parent.dxSetAttribute(parentAttributeNumber, this);				
			}
		}
	}
	//--------------------------------------------------------------------------

	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// objectState is transient and so is 0 here, which means setTime() does not dirty or
		// notify. Only the time is serialized, so the copy has no parent.
		setTime(stream.readLong());
	}


	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeLong(getTime());
	}
	

}
