package com.zenvenix;

/**
 * This type summary contains a list of the com.zenvenix.util classes.
 */
public class ObjectStorePersistentTypeSummary extends PersistentTypeSummary {
        /** 
	 * The com.zenvenix.util classes contained by ObjectStorePersistentTypeSummary
	 */
        static String [] osjiUtilClasses = {
                "com.zenvenix.util.BTree",
		"com.zenvenix.util.BTreeImpl",
		"com.zenvenix.util.BTreeIndex",
		"com.zenvenix.util.BTreeNode",
		"com.zenvenix.util.BTreeNode28ByteVariableKey",
		"com.zenvenix.util.BTreeNode28ByteVariableKeyFullReferences",
		"com.zenvenix.util.BTreeNode4ByteKey",
		"com.zenvenix.util.BTreeNode4ByteKeyFullReferences",
		"com.zenvenix.util.BTreeNode8ByteKey",
		"com.zenvenix.util.BTreeNode8ByteKeyFullReferences",
		"com.zenvenix.util.BTreeNodeVariableKey",
                "com.zenvenix.util.DynamicPersistent",
		"com.zenvenix.util.FastContains",
                "com.zenvenix.util.HashPersistent",
                "com.zenvenix.util.IndexMap",
                "com.zenvenix.util.OSAbstractSet",
                "com.zenvenix.util.OSDictionary",
		"com.zenvenix.util.OSHashBag",
                "com.zenvenix.util.OSHashMap",
                "com.zenvenix.util.OSHashSet",
                "com.zenvenix.util.OSHashtable",
                "com.zenvenix.util.OSHashtableEntry",
                "com.zenvenix.util.OSSmallMap",
                "com.zenvenix.util.OSSmallSet",
                "com.zenvenix.util.OSTreeMap",
                "com.zenvenix.util.OSTreeMapByteArray",
                "com.zenvenix.util.OSTreeMapDouble",
                "com.zenvenix.util.OSTreeMapFloat",
                "com.zenvenix.util.OSTreeMapInteger",
                "com.zenvenix.util.OSTreeMapLong",
                "com.zenvenix.util.OSTreeMapString",
                "com.zenvenix.util.OSTreeSet",
                "com.zenvenix.util.OSVector",
                "com.zenvenix.util.OSVectorEntry",
                "com.zenvenix.util.OSVectorList",
		"com.zenvenix.util.Path"
                };
        /**
         * Hands the static osjiUtilClasses list of fully qualified com.zenvenix.util class names to the
         * superclass, with null as the second argument. The array is neither final nor private, so
         * code in this package can reassign or edit it before a summary is built.
         */
        public ObjectStorePersistentTypeSummary() {
                super(osjiUtilClasses, null);
        }
}
