package com.zenvenix.imp.dbms;

import com.zenvenix.imp.Utilities;

import java.util.Properties;

/** This class is used only by internal engine classes. It should not be used by 
*  applications.
* @exclude 
*/ 

public final class GCArguments
{

   /**
    * These defaults stay in effect when arguments is null.
    */
   int retries = 10;
   int retryInterval = 1000;
   int lockTimeOut = 1000;
   int transactionPriority = 0;
   int displayGarbage = 0;
   boolean zapDeletedStorage = false;
   boolean dontSweepCSchemaSegment = false;
   boolean useTombstones = false;
   boolean debugTrace = false;

   /**
    *   Constructs the GC arguments from the given properties; a null
    *   properties list leaves the defaults in place.
    */
   public GCArguments(Properties arguments)
   {
     // A null list is allowed and keeps every default shown above.
     if (arguments == null)
     {
        return;
     }
     // Each lookup passes the current field value as the fallback, so the order of these reads
     // does not matter.
     retries = Utilities.getProperty(arguments,"com.zenvenix.gc.retries",retries);
     retryInterval = Utilities.getProperty(arguments,"com.zenvenix.gc.retryInterval",retryInterval);
     lockTimeOut = Utilities.getProperty(arguments,"com.zenvenix.gc.lockTimeOut",lockTimeOut);
     transactionPriority = Utilities.getProperty(arguments,"com.zenvenix.gc.transactionPriority",transactionPriority);
     useTombstones = Utilities.getProperty(arguments,"com.zenvenix.gc.useTombstones",useTombstones);
     zapDeletedStorage = Utilities.getProperty(arguments,"com.zenvenix.gc.zapDeletedStorage",zapDeletedStorage);
     displayGarbage = Utilities.getProperty(arguments,"com.zenvenix.gc.displayGarbage",displayGarbage);
     dontSweepCSchemaSegment = Utilities.getProperty(arguments,"com.zenvenix.gc.dontSweepCSchemaSegment",dontSweepCSchemaSegment);
     debugTrace = Utilities.getProperty(arguments,"com.zenvenix.gc.debugTrace",debugTrace);
   }
}
