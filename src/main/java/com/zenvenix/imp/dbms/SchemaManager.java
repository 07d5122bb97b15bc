/*
 * Forwards schema requests to the dbms Server held in sv, casting it on each call. The one fixed
 * C++ pseudo-class encoding is answered locally with type code 117, with no call to the server.
 * Mapping-table lookups first pass the type code through getDefaultAVTypeCode, and
 * commitTransaction does nothing.
 */
package com.zenvenix.imp.dbms;

public final class SchemaManager extends com.zenvenix.imp.SchemaManager 
{
	// pseudo-class encoding answered locally without asking the server

 	static final String  	theCplusPlusClassEncoding 	= "C_DMA_Cplusplus;{}";
 	static final int		theCplusPlusClassAFT		= 117;

 	public SchemaManager(Server sv)
 	{
		this.sv = sv;
 	}

	protected void commitTransaction()
	{
		// no-op
	}
	
	protected int[] getReferenceMap(int afTypeCode)
	{
		afTypeCode = getDefaultAVTypeCode(afTypeCode);
		return ((Server)sv).serverGetRefMappingTable(afTypeCode);
	}

	protected int serverAddClass(String encodedClass)
	{
		// Only an exact match of the whole encoding string is answered locally.
		if(encodedClass.equals(theCplusPlusClassEncoding))
		return theCplusPlusClassAFT;

		return ((Server)sv).serverAddClass(encodedClass);
	}

	protected int serverGetAVTypeCode(int afTypeCode)
	{
		return ((Server)sv).serverGetAVTypeCode(afTypeCode);
	}

	protected String serverGetGTSClassName(int afTypeCode)
	{
		return ((Server)sv).serverGetGTSClassName(afTypeCode);
	}

	protected boolean serverIsEnumType(int afTypeCode)
	{
		return ((Server)sv).serverIsEnumType(afTypeCode);
	}

	protected int[] serverGetMappingTable(int afTypeCode)
	{
		afTypeCode = getDefaultAVTypeCode(afTypeCode);
		return ((Server)sv).serverGetMappingTable(afTypeCode);
	}
}
