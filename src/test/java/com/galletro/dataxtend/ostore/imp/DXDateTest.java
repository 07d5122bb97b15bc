/*
 * Exercises DXDate, a Date tied to a parent entity and a field number. A transient one changes
 * freely without telling the parent and round-trips through Java serialization with its time
 * intact. Cloning one that has a reference and a nonzero state yields a copy that is neither
 * persistent nor in that state.
 */
package com.galletro.dataxtend.ostore.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galletro.dataxtend.ostore.TestEntity;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;

public class DXDateTest {

	@Test
	public void transientDateChangesWithoutReportingAndSerializesOnlyItsTime() throws Exception {
		TestEntity parent = new TestEntity("p");
		// The third argument is the parent's field number. The check on lastSetField below shows
		// that no dxSetAttribute call reached the parent.
		DXDate date = new DXDate(new Date(1000L), parent, 7);
		date.setTime(5000L);
		date.setHours(3);
		// a transient date (state 0) has no write barrier, so the parent is not told
		assertEquals(-1, parent.lastSetField);
		// Equality with a plain Date built from the same milliseconds shows that DXDate still
		// compares like java.util.Date.
		assertEquals(new Date(date.getTime()), date);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(date);
		out.close();
		DXDate copy = (DXDate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(date.getTime(), copy.getTime());
	}

	@Test
	public void cloneOfAStoredDateIsATransientCopy() {
		DXDate date = new DXDate(new Date(1000L), new TestEntity("p"), 7);
		// a reference with no flags set marks the date as persistent
		date.ODIsetRef((ObjectReference) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ObjectReference.class },
				(proxy, method, args) -> method.getReturnType() == short.class ? (short) 0 : null));
		// The state is set by hand after the reference is attached. The clone must come back with
		// state 0 and not count as persistent.
		date.ODIsetState((byte) 2);
		DXDate copy = (DXDate) date.clone();
		assertEquals(1000L, copy.getTime());
		assertFalse(ObjectStore.isPersistent(copy));
		assertEquals(0, copy.ODIgetState());
	}
}
