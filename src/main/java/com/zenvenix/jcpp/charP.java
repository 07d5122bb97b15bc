package com.zenvenix.jcpp;

import com.zenvenix.Placement;

/** This class represents an array of chars of unspecified length.
  It is the Java equivalent of the C++ char * data type.
  */
public class charP extends PeerPointer {
    /**
     * The converters are built once and shared by every charP.
     */
    private static final CharConverter SJISConverter = 
	new CppCharConverter((short) 6);
    private static final CharConverter EUCJISConverter = 
	new CppCharConverter((short) 4);
    private static final CharConverter UTF8Converter = 
	new UTF8CharConverter() ;
    /**
     * Null means no converter: strings are then created and read by native code alone.
     */
    private static CharConverter defaultConverter = null;
    /**
     * Set from the converter used to encode the string, so reads decode the same way unless
     * setCharConverter replaces it.
     */
    private CharConverter charConverter;
    

    /**
     * With no default, the Java string goes to native code directly. Otherwise its encoded bytes
     * become a native char array. In both cases the converter used is remembered.
     */
    public charP(String string, Placement p){
	super(defaultConverter == null  ? Utilities.createCString(string, p) :
	      Utilities.createCharArray(defaultConverter.encodeString(string),
					p));
	charConverter = defaultConverter;
    }
    
    /**
     * A null cc takes the native path whatever the default is.
     */
    public charP(String string, Placement p, CharConverter cc){
	super(cc == null ? Utilities.createCString(string, p) :
	      Utilities.createCharArray(cc.encodeString(string), p));
	charConverter = cc;
    }
    
    /** Constructs a charP from the linear (byte array) representation of 
	a C++ char * data type. 
      */
    public charP(byte[] linRef) {
	super(linRef);
	// Captures the default in force now. Later changes to the default do not reach this object.
	charConverter = defaultConverter;
    }
    /** Constructs a charP from the linear (byte array) representation of 
	a C++ char * data type. 
      */
    public charP(byte[] linRef, CharConverter cc) {
	super(linRef);
	charConverter = cc;
    }

    /**  Returns the CharConverter which is used to translate between the
	 internal Java representation of characters (which is Unicode) and
	 the C++ representation (which depends upon the implementation of the
	 C++ compiler).
	 */
    public  CharConverter getCharConverter() {
	return charConverter;
    }
     /**  Returns the default CharConverter which is used to translate between
	  the internal Java representation of characters (which is Unicode) and
	  the C++ representation (which depends upon the implementation of the
	  C++ compiler).
	  */
    public  static CharConverter getDefaultConverter() {
	return defaultConverter;
    }                                                                          
    /**  Returns the CharConverter which is used to translate between the
	 internal Java representation of characters (which is Unicode) and
	 the C++ representation of chars as EUC encoded strings of Japanese
	 characters.
	 */
    public  static CharConverter getEUCJISConverter() {
	return EUCJISConverter;
    }  
    /**  Returns the CharConverter which is used to translate between the
	 internal Java representation of characters (which is Unicode) and
	 the C++ representation of chars as SJIS encoded strings of Japanese
	 characters.
	 */
    public  static CharConverter getSJISConverter() {
	return SJISConverter;
    }                                                                        

    public byte[] getStringContents() {

	// getVoid runs under the same lock as the native call, before another call can reuse the
	// shared return value.
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    byte[] returnValue =
		nativeGetStringContents(prv, this.getLinearObjectReference());
	    prv.getVoid();
	    return returnValue;
	}	    
    }

    public static byte[] getStringContents(byte[] str) {

	// Same lock discipline as the instance form, applied to a raw reference.
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    byte[] returnValue =
		nativeGetStringContents(prv, str);
	    prv.getVoid();
	    return returnValue;
	}	    
    }

    /**  Returns the CharConverter which is used to translate between the
	 internal Java representation of characters (which is Unicode) and
	 the C++ representation of chars as UTF8 encoded strings of 
	 characters.
	 */
    public  static CharConverter getUTF8Converter() {
	return UTF8Converter;
    }                                                                          

    private static native byte[] nativeGetStringContents(PeerReturnValue v,
							 byte[] str);
    private static native String nativeMakeJavaString(PeerReturnValue v,
							 byte[] str);
    /**
     * Affects only this object; the default and other charPs keep their converters.
     */
    public  void  setCharConverter(CharConverter cc) {
	charConverter = cc;
    }
    /** Set the CharConverter which is used to translate between the
	 internal Java representation of characters (which is Unicode) and
	 the C++ representation of characters. This is the default CharConverter
	 to be used for all charP objects that don't get a different 
	 CharConverter set explicitly. Converters for common cases are
	 available from getSJISConverter(), getEUCJISConverter() and
	 getUTF8Converter().
	 */
    public static void  setDefaultConverter(CharConverter cc) {
	// Only charPs constructed afterwards without an explicit converter pick this up. Existing
	// objects keep the converter they captured.
	defaultConverter = cc;
    }                                                                        
    /** Returns the Java string representation of this charP, decoded
	as an EUC encoded string of Japanese characters.
	*/
    public String toEUCJISString() {
	return getEUCJISConverter().decodeCPPString(this.getLinearObjectReference());
    }

    /** Returns the Java string representation of the C++ string, decoded
	as an EUC encoded string of Japanese characters.
	*/
    public static String toEUCJISString(byte[] linRef) {
	return getEUCJISConverter().decodeCPPString(linRef);
    }

    /**
     * Decodes exactly as toEUCJISString does.
     */
    public String toEUCString() {
	return getEUCJISConverter().decodeCPPString(this.getLinearObjectReference());
    }

    /** Returns the Java string representation of this charP, decoded
	as an SJIS encoded string of Japanese characters.
	*/
    public String toSJISString() {
	return getSJISConverter().decodeCPPString(this.getLinearObjectReference());
    }

    /** Returns the Java string representation of the C++ string, decoded
	as an SJIS encoded string of Japanese characters.
	*/
    public static String toSJISString(byte[] linRef) {
	return getSJISConverter().decodeCPPString(linRef);
    }

    /** Returns the Java string representation of this charP, using its
	CharConverter if one is set.
	*/
    public String toString() {
	// With no converter, native code builds the string; otherwise the converter decodes the
	// reference.
	if (charConverter == null){
	    PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	    synchronized(prv.om) {
		String returnValue =
		    nativeMakeJavaString(prv, this.getLinearObjectReference());
		prv.getVoid();
		return returnValue;
	    }	    
	} else {
	    return charConverter.decodeCPPString(this.getLinearObjectReference());
	}	    
    }

    /** Returns the Java string representation of the C++ string, without
	using a CharConverter.
	*/
    public  static String toString(byte[] linRef) {
	// Always converts natively and ignores the default converter.
	PeerReturnValue prv = PeerReturnValue.getPeerReturnValue();
	synchronized(prv.om) {
	    String returnValue = nativeMakeJavaString(prv, linRef);
	    prv.getVoid();
	    return returnValue;
	}	    
    }
}
