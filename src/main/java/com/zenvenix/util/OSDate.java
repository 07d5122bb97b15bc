/*
 * Wraps a java.util.Date as a persistent object: theDate holds the live value, while time and
 * ODITheHashCode are the fields exchanged with a GenericObject buffer. Loading runs
 * initializeContents and then postInitializeContents, which copies time into theDate; storing runs
 * preFlushContents, which copies theDate into time, and then flushContents. Getters call fetch()
 * first and setters call dirty() first, both gated on bits of objectState.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.DestroyOptions;
import com.zenvenix.GenericObject;
import com.zenvenix.imp.ObjectReference;

/**
 * Jlaf implementation of the Date object.
 */
public class OSDate implements com.zenvenix.IPersistent, com.zenvenix.IPersistentHooks, java.io.Serializable
{

static final long serialVersionUID = -690195489696666394L;

/**
 * Millisecond copy of theDate, stored as field 1; it matches theDate only right after a load or
 * just before a flush.
 */
private long time;
/**
 * Stored as field 2 and fixed at construction or load; setters do not change it.
 */
private int ODITheHashCode;
// theDate is transient; readObject/writeObject serialize the time instead.
private transient java.util.Date theDate = new java.util.Date();

// IPersistentHooks implementation

private static final ClassInfo ODI_CI = com.zenvenix.ClassInfo.register(
	com.zenvenix.ClassInfo.getDynamic("com.zenvenix.util.OSDate"));

public void initializeContents(GenericObject buf)
{
	// Field numbers 1 and 2 must match those used in flushContents.
	time = buf.getLongField(1, this.ODI_CI);
	ODITheHashCode = buf.getIntField(2, this.ODI_CI);
}

public void postInitializeContents()
{
	// Without this copy, getters would keep the date set at construction instead of the loaded
	// one.
	theDate.setTime(time);
}

public void flushContents(GenericObject buf)
{
	buf.setLongField(1, time, this.ODI_CI);
	buf.setIntField(2, ODITheHashCode, this.ODI_CI);
}

public void preFlushContents()
{
	// Must precede flushContents, or the old time would be written.
	time = theDate.getTime();
}

public void clearContents()
{
	// Only time is reset; theDate and ODITheHashCode keep their values.
	time = 0L;
}

public void preClearContents()
{
}

public void preDestroyPersistent(DestroyOptions opts)
{
}

public void postPersisted()
{
}

// IPersistent implementation

private transient ObjectReference ref;

public final ObjectReference ODIgetRef() { return this.ref; }
public final void ODIsetRef(ObjectReference ref) { this.ref = ref; }
public transient byte objectState = 0;
public final byte ODIgetState() { return this.objectState; }
public final void ODIsetState(byte state) { this.objectState = state; }

/**
 * Leaves ODITheHashCode 0 and theDate at the construction time until the load hooks fill them.
 */
public OSDate(com.zenvenix.ClassInfo ci) { }

private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
{
	time = in.readLong();
	// theDate is transient, so it has to be recreated before its time is set.
	theDate = new java.util.Date();
	// setTime calls dirty(), but objectState is transient and therefore 0 here, so nothing is
	// marked. ODITheHashCode is not in the stream and stays 0.
	setTime(time);
}

private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
{
	fetch();
	// time is only the stored copy, refreshed before a flush; theDate holds the live value.
	out.writeLong(theDate.getTime());
}

private void fetch()
{
	// A negative state (high bit set) loads the object before theDate is read.
	if (objectState < 0)
		com.zenvenix.imp.ObjectManager.fetch(this);
}

private void dirty()
{
	// With bit 0x2 set the object is marked modified, before theDate changes.
	if ((objectState & 0x2) != 0)
		com.zenvenix.imp.ObjectManager.dirty(this);
}

public OSDate()
{
	// Taken from java.util.Date.hashCode of the current time; for example new OSDate(0L) gets 0
	// and keeps it after a later setTime.
	ODITheHashCode = theDate.hashCode();
}

public OSDate(long aGMT)
{
	theDate.setTime(aGMT);
	ODITheHashCode = theDate.hashCode();
}

public boolean
	after(java.util.Date aDate)
{
	fetch();
	return theDate.after(aDate);
}

public boolean
	before(java.util.Date aDate)
{
	fetch();
	return theDate.before(aDate);
}

public int
	compareTo(java.util.Date aDate)
{
	fetch();
	return theDate.compareTo(aDate);
}

@Override public boolean
	equals(Object aDate)
{
	fetch();
	// Another OSDate matches when its millisecond time is the same; anything else goes to
	// java.util.Date.equals, so only a java.util.Date with the same millisecond time matches.
	if (aDate instanceof OSDate)
		return theDate.getTime() == ((OSDate) aDate).getTime();
	return theDate.equals(aDate);
}

public int
	getDate()
{
	fetch();
	return theDate.getDate();
}

public int
	getDay()
{
	fetch();
	return theDate.getDay();
}

public int
	getHours()
{
	fetch();
	return theDate.getHours();
}

public int
	getMinutes()
{
	fetch();
	return theDate.getMinutes();
}

public int
	getMonth()
{
	fetch();
	return theDate.getMonth();
}

public int
	getSeconds()
{
	fetch();
	return theDate.getSeconds();
}

public long
	getTime()
{
	fetch();
	return theDate.getTime();
}

public int
	getTimezoneOffset()
{
	fetch();
	return theDate.getTimezoneOffset();
}

public int
	getYear()
{
	fetch();
	return theDate.getYear();
}

@Override public int
	hashCode()
{
	fetch();
	// Returns the stored value, so two OSDates equal by time can differ here if either was changed
	// after construction.
	return ODITheHashCode;
}

public void
	setDate(int aDate)
{
	dirty();
	theDate.setDate(aDate);
}

public void
	setHours(int aHour)
{
	dirty();
	theDate.setHours(aHour);
}

public void
	setMinutes(int aMin)
{
	dirty();
	theDate.setMinutes(aMin);
}

public void
	setMonth(int aMon)
{
	dirty();
	theDate.setMonth(aMon);
}

public void
	setSeconds(int aSec)
{
	dirty();
	theDate.setSeconds(aSec);
}

public void
	setTime(long aGMT)
{
	dirty();
	theDate.setTime(aGMT);
}

public void
	setYear(int aYear)
{
	dirty();
	theDate.setYear(aYear);
}

public String
	toGMTString()
{
	fetch();
	return theDate.toGMTString();
}

public String
	toLocaleString()
{
	fetch();
	return theDate.toLocaleString();
}

@Override public String
	toString()
{
	fetch();
	return theDate.toString();
}
}
