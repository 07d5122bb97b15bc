package com.zenvenix.imp.pro;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

// GenericObject
//
public final class
GenericObject
    extends com.zenvenix.imp.GenericObject
{
  //--------------------------------------------------------------------
  // constructor
  //--------------------------------------------------------------------
  GenericObject(ObjectManager om)
  {
    super(om);
  }

  //--------------------------------------------------------------------
  // fetch -- internal
  //
  // Fetch an object from the object table
  //--------------------------------------------------------------------
  public void fetch()
  {
    Server sv = (Server) objectManager.sv;
    try {
      // Reads length bytes at the reference's location into rep.
      sv.objectTable.readObject(objRef.getLocation(), 
				rep,
				length);
    }
    catch (IOException ex) {
      sv.IOFailure(ex);
    }
  }

  //--------------------------------------------------------------------
  // serverStore -- internal
  //
  // store an object in the object table
  //--------------------------------------------------------------------
  protected void serverStore(int weak)
  {
    Server sv = (Server) objectManager.sv;
    int typeCode = objRef.getAFTypeCode();
    try {
      sv.objectTable.writeObject(objRef.getLocation(),
				 typeCode,
				 rep,
				 length,
				 weak);
    }
    catch (IOException ex) {
      sv.IOFailure(ex);
    }
  }

  //--------------------------------------------------------------------
  // serverCreateFullObject -- internal
  //
  // create a full object on disk, placed as given by the mutating
  // object reference
  //--------------------------------------------------------------------
  protected void serverCreateFullObject(int weak)
  {
    Server sv = (Server) objectManager.sv;
    int typeCode = objRef.getAFTypeCode();
    try {
      // Storage is allocated first. The reference is then moved to the new location, keeping its
      // placement, before the bytes are written.
      int loc = sv.objectTable.allocateObject(length, typeCode, weak);
      ((MutatingObjRef) objRef).setObjectId(objRef.getPlacement(), loc);
      sv.objectTable.writeObject(loc, typeCode, rep, length, weak);
    }
    catch (IOException ex) {
      sv.IOFailure(ex);
    }
  }

  //--------------------------------------------------------------------
  // serverStorageSize
  //
  // size of the object in the object table; 0 if it could not be read.
  //--------------------------------------------------------------------
  public int serverStorageSize()
  {
    Server sv = (Server) objectManager.sv;
    // Stays 0 if IOFailure returns instead of throwing.
    int size = 0;
    try {
      size = sv.objectTable.getObjectSize(objRef.getLocation());
    }
    catch (IOException ex) {
      sv.IOFailure(ex);
    }
    return size;
  }

}
