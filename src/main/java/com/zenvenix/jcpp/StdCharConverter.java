package com.zenvenix.jcpp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Convert to and from java strings using any of the character
 * encodings supported by this Java implementation.
 */
public class StdCharConverter extends CharConverter {
    /**
     * Java charset name. It is first checked when a reader or writer is built, so a bad name fails
     * on each conversion, not in the constructor.
     */
    private String encoding;

    public StdCharConverter(String encode) {
        encoding = encode;
    }

    /**
    * Returns a String, converted from a byte array of native C++ String data.
    * The byte array must be NULL terminated.
    *
    * @param p A byte array with native C++ String data, NULL terminated.
    */
    public String decodeCPPString(byte[] p) {
        // charP.getStringContents strips the terminator before the bytes are decoded.
        byte[] stringContents = charP.getStringContents(p);
        return decodeCPPStringContents(stringContents);
    }

    /**
    * Returns a String, converted from a byte array of native C++ String data,
    * <em>without</em> a NULL terminator.
    * This method differs from decodeCPPString in that there's no expectation
    * of a NULL terminator
    *
    * @param p A byte array with native C++ String data, which does not
    * include a NULL terminator.
    */
    public String decodeCPPStringContents(byte[] p) {
        // Null in gives null out, so decodeCPPString can pass its result straight through.
        if (p == null) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(p);
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(bais, encoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as StringConversionException, not a checked
            // exception.
            throw new StringConversionException(
                    "The " + encoding+ " encoding is not supported by this "+
                    "Java implementation.");
        }
        StringBuffer sb = new StringBuffer();
        try {
            // Reads one char at a time until the reader reports the end of the input.
            int c;
            while ((c = isr.read()) != -1) {
                char ch = (char)c;
                sb.append(ch);
            }
            isr.close();
        } catch (IOException e) {
            throw new StringConversionException(
                "io exception occured while converting string");
        }
        return sb.toString();
    }

    /**
    * Encode the String into a byte array.
    *
    * @param	s String to be encoded.
    * @returns an array of bytes containing the String encoded in the
    *          encoding (i.e. UTF8, 8859_1, etc..) specified
    */
    public byte[] encodeString(String s) {
        // Null in gives null out.
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter osw = null;
        try {
            osw = new OutputStreamWriter(baos, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new StringConversionException(
                    "The " + encoding+ " encoding is not supported by this "+
                    "Java implementation.");
        }
        try {
            // No trailing zero byte is added to the result here.
            osw.write(s, 0, s.length());
            // The close moves the writer's buffered bytes into baos and ends a stateful encoding
            // (such as ISO-2022-JP) with its return to the initial shift state.
            osw.close();
        } catch (IOException e) {
            throw new StringConversionException(
                "io exception occured while converting string");
        }
        return baos.toByteArray();
    }
}
