package com.galletro.dataxtend.ostore.imp;

import static org.junit.Assert.assertEquals;

import com.galletro.dataxtend.ostore.TestEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.Test;

public class DXDateTest {

	@Test
	public void transientDateChangesWithoutReportingAndSerializesOnlyItsTime() throws Exception {
		TestEntity parent = new TestEntity("p");
		DXDate date = new DXDate(new Date(1000L), parent, 7);
		date.setTime(5000L);
		date.setHours(3);
		// a transient date (state 0) has no write barrier, so the parent is not told
		assertEquals(-1, parent.lastSetField);
		assertEquals(new Date(date.getTime()), date);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(date);
		out.close();
		DXDate copy = (DXDate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(date.getTime(), copy.getTime());
	}
}
