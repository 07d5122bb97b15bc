package com.zenvenix.imp.dbms;

import java.util.Properties;

/** This class is used only by internal engine classes. It should not be used by 
*  applications.
* @exclude 
*/ 

public final class CountersReturnValue
{

   /**
    * Each count is published under the key prefix "com.zenvenix.imp.dbms.Server." by addToProperties.
    */
   int objectsScannedDuringExport;
   int indirectIdsCreated;
   int encacheOffsetToExportIdCache;
   int getSegmentHeaderOffset;
   int schemaValidations;
   int mergeTypes;
   int installTypeNames;
   String [] clientCounterNames;
   int [] clientCounterValues;

   /**
    *   Put this CountersReturnValue object contents into a properties list as
    *   individual elements.
    *   @param prop - The Properties object to be filled in.
    */
   public void addToProperties(Properties prop)
   {
      // Values are stored as decimal strings, so Properties.getProperty can read them back; it
      // returns null for non-String values.
      prop.put("com.zenvenix.imp.dbms.Server.objectsScannedDuringExport",
                  Integer.toString(objectsScannedDuringExport));
      prop.put("com.zenvenix.imp.dbms.Server.indirectIdsCreated",
                  Integer.toString(indirectIdsCreated));
      prop.put("com.zenvenix.imp.dbms.Server.encacheOffsetToExportIdCache",
                  Integer.toString(encacheOffsetToExportIdCache));
      prop.put("com.zenvenix.imp.dbms.Server.getSegmentHeaderOffset",
                  Integer.toString(getSegmentHeaderOffset));
      prop.put("com.zenvenix.imp.dbms.Server.schemaValidations",
                  Integer.toString(schemaValidations));
      prop.put("com.zenvenix.imp.dbms.Server.mergeTypes",
                  Integer.toString(mergeTypes));
      prop.put("com.zenvenix.imp.dbms.Server.installTypeNames",
                  Integer.toString(installTypeNames));
      // clientCounterNames must not be null, and clientCounterValues must be at least as long. A
      // duplicate name overwrites the earlier entry.
      for (int eachCounter=0;eachCounter<clientCounterNames.length;eachCounter++)
      {
      prop.put("com.zenvenix.imp.dbms.Server.client_" + clientCounterNames[eachCounter],
                  Integer.toString(clientCounterValues[eachCounter]));
      }
   }

}
