package com.zenvenix.imp.dbms;

import java.util.Properties;

/** This class is used only by internal engine classes. It should not be used by 
*  applications.
* @exclude 
*/ 

public final class GCReturnValue
{
  int reclaimedObjects;
  int reachableObjects;

  /**
   *   return the values as a Properties object
   */  
  public Properties makeProperties()
  {
     // A new Properties is built on each call. Counts are stored as decimal strings so getProperty
     // returns them.
     Properties returnValue = new Properties();
     returnValue.put("com.zenvenix.gc.reclaimedObjects",String.valueOf(reclaimedObjects));
     returnValue.put("com.zenvenix.gc.reachableObjects",String.valueOf(reachableObjects));
     return returnValue; 
  }

}
