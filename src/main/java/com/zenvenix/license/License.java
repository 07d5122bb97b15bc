package com.zenvenix.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License {
  // Fields of interest for a license
  private String customerID;
  private String customerName;
  private String serialNumber;
  private String numberOfCPUs;
  private String expirationDate;
  private String productCode;
  private String productVersion;
  private String licenseKey;
  // Constants to specify how license is validated
  private static final byte LICENSE_VERSION_NUMBER = 1;
  private static final int NUM_BYTES = 128;
  private static final byte DIGEST_ALGORITHM_CODE = 5; // MD5
  private static final int DIGEST_ALGORITHM_EB_POS = 111;
  // Valid error codes for license validation
  public static final int STATUS_SUCCESS = 0;
  public static final int STATUS_UNKNOWN_ERROR = 1;
  public static final int STATUS_MISSING_FILE = 2;
  public static final int STATUS_PARSING_ERROR = 3; // Indicates license.lic not in correct format
  public static final int STATUS_INVALID_KEY = 4;
  public static final int STATUS_LICENSE_EXPIRED = 5;
  // Components of public keys
  private BigInteger exponent;
  private BigInteger modulus;
  private String keyCode;
  // Public keys
  private static final  String  generalPublicExponent =
              "10001";
  private static final  String  generalModulus         =
              "81644f9c8751f47770dd046dd78f17002fc58b1074b5cc82818e4458c58fffdaa939a9d69eda74e9b8"
            + "21fc86833c8dc880e65f78ef8888c37e633a3f011f75e091aa232e0d4fa104b7c6af666bbe35e91b19"
            + "020102d79f83156c5fe85443e0f25f20244f3ad209aca2505b01cd5b4d7099fca8b950ead9094a69e4"
            + "1b18e6db15";
  private static final  String  evalPublicExponent =
              "10001";
  private static final  String  evalModulus         =
              "8b2e4f5051ddb1eab95a50572d40cd72b62ff12673946337022d31ae3017f406230099"
            + "0da7e62b455b5a181eb2c1d03623e15ad191ab323e766ebd5e177c69860a9fe7c4661a"
            + "7472fa06c0f88f039e9529b8e33c3a165b2bef97886b6ab63146145118d958a0cb30fc"
            + "8cdc90ab70c554caf14d507f3d6aa7a273bdbd0fb3b6e5";

  private String inputLine;

  /**
   * @return an int status code.
   */
  private int getPublicKey() {
    if (keyCode.compareTo( "01" ) == 0) {
      // Get the public keys
      exponent = new BigInteger( generalPublicExponent, 16 );
      modulus = new BigInteger( generalModulus, 16 );
      return License.STATUS_SUCCESS;
    } else if (keyCode.compareTo( "02" ) == 0) {
      // Get the public keys
      exponent = new BigInteger( evalPublicExponent, 16 );
      modulus = new BigInteger( evalModulus, 16 );
      return License.STATUS_SUCCESS;
    } else {   // Unhandled key code.
      return License.STATUS_UNKNOWN_ERROR;
    }
  }

  /**
   * @param in a BufferedReader.
   * @param match a String to match.
   * @return an int status code. Sets inputLine as side-effect.
   */
  private int readInputLine(BufferedReader in, String match) throws IOException {
    String s;
    inputLine = null;  // reset
    try {
      s = in.readLine();
      if (s == null || ! s.startsWith( match )) {
        return License.STATUS_PARSING_ERROR;
      }
      inputLine = s.substring( match.length() + 1, s.length() - 1 );
    } catch (Exception e) {
      return License.STATUS_UNKNOWN_ERROR;
    }
    return License.STATUS_SUCCESS;
  }

  /**
   * @param num a BigInteger.
   * @return numModPow.
   */
  private BigInteger decrypt(BigInteger num) {
    return num.modPow( exponent, modulus );
  }

  /**
   * @param message a String.
   * @return a byte array of cleared message data to be hashed.
   */
  private byte[] getMessageBytes(String message) {
    // Get message bytes
    byte[] messageBytes = message.getBytes();
    // allocate an array large enough to contain preamble
    byte[] bytes = new byte[messageBytes.length + 1];
    // Write the 1-byte license version number.
    bytes[0] = LICENSE_VERSION_NUMBER;
    // Copy message into byte array that contains preamble.
    System.arraycopy( messageBytes, 0, bytes, 1, messageBytes.length );
    // Return the byte array.
    return bytes;
  }

  /**
   * @param bytes
   * @return the MD5 digest of the bytes
   */
  private byte[] getMD5Hash(byte[] bytes) throws NoSuchAlgorithmException {
    // Returning messageDigest as byte array.
    return MessageDigest.getInstance( "MD5" ).digest( bytes );
  }

  /**
   * @return getPlainTextMessage() returns the plain text message
   */
  private String getPlainTextMessage() {
    return '"' + customerID + '"' + customerName + '"' + serialNumber + '"'
     + numberOfCPUs + '"' + expirationDate + '"' + productCode + '"' + productVersion + '"';
  }

  /**
   * @param s first String.
   * @param bytes a byte[].
   */
  private void printBytes(String s, byte[] bytes) {
    System.out.println( s  );
    for (int i = 0; i < bytes.length; i++) {
      System.out.println( "[" + i + "] = " + bytes[i] );
    }
  }

  /**
   * @return a byte[]
   */
  private byte[] getEncryptionBlock() throws NoSuchAlgorithmException {
    // Get message bytes
    byte[] messageBytes = getMessageBytes(getPlainTextMessage());

    // Generate digest
    int numBytes = messageBytes.length;
    byte[] digestBytes = getMD5Hash(messageBytes);

    // Allocate block of correct size
    byte[] encryptionBlockBytes = new byte[NUM_BYTES];

    // Set non-arbitrary parts of block
    encryptionBlockBytes[DIGEST_ALGORITHM_EB_POS] = DIGEST_ALGORITHM_CODE;

    // Copy messageDigest to the encryption block
    System.arraycopy( digestBytes, 0, encryptionBlockBytes, DIGEST_ALGORITHM_EB_POS + 1,
     digestBytes.length );

    // Return encryption block
    return encryptionBlockBytes;
  }

  /**
   * @return true if the current date is on or after the expiration date.
   */
  public boolean isExpired() {
    if (expirationDate.compareTo( "NONE" ) == 0) {
      return false;  // A license with no expiration never expires.
    } else {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
        Date currentDate = new Date();
        Date expiry = sdf.parse( expirationDate );
        return (currentDate.compareTo( expiry ) >= 0);
      } catch (Exception e) {
        return true;  // Expiration date parsing error, be safe and invalidate.
      }
    }
  }

  /**
   * Validates the license key.
   *
   * @return an int status code.
   */
  public int validateLicenseKey() {
    // Validate the key.
    byte[] encryptionBlockBytes;
    String key;
    try {
      encryptionBlockBytes = getEncryptionBlock();
      keyCode = licenseKey.substring( 0, 2 );
      if (getPublicKey() == STATUS_UNKNOWN_ERROR) {
        return License.STATUS_INVALID_KEY;
      }
      key = licenseKey.substring(2, licenseKey.length());

      // create a NUM_BYTES byte array and fill with decrypted data
      byte[] decryptedBytes = new byte[NUM_BYTES];
      for (int i= 0; i<NUM_BYTES; i++) {
        decryptedBytes[i] = 0;
      }
      BigInteger secretMessage = new BigInteger( key, 16 );
      BigInteger bdecryptedMessage = decrypt( secretMessage );
      byte[] temp = bdecryptedMessage.toByteArray();
      if (temp.length != NUM_BYTES - DIGEST_ALGORITHM_EB_POS) {
        return License.STATUS_INVALID_KEY;
      }
      int position = DIGEST_ALGORITHM_EB_POS;
      for (int i = 0; i < NUM_BYTES - position; i++) {
        decryptedBytes[position+i] = temp[i];
      }

      for(int i=0; i<NUM_BYTES; i++){
        if(encryptionBlockBytes[i] != decryptedBytes[i]) {
          return License.STATUS_INVALID_KEY;
        }
      }
    } catch (Exception e) {
      return License.STATUS_UNKNOWN_ERROR;
    }
    if (isExpired()) {
      return License.STATUS_LICENSE_EXPIRED;
    } else {
      return License.STATUS_SUCCESS;
    }
  }

  /**
   * Parses license file.
   *
   * @return an int status code.
   */
  public int parseLicenseFile() {
    String licenseFileString = System.getProperty( "com.zenvenix.OStoreLicenseFile" );
    if (licenseFileString == null) {
      return License.STATUS_MISSING_FILE;
    }
    File licenseFile = new File(licenseFileString);

    StringBuffer buffer = new StringBuffer();
    BufferedReader in = null;
    int result = License.STATUS_SUCCESS;
    try {
      in = new BufferedReader( new FileReader( licenseFile ) );
      // use helper method readInputLine for reading
      // the line from the file
      result = readInputLine(in, "Progress Software"); // First line.
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      result = readInputLine(in, "Customer ID: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      customerID = inputLine;
      result = readInputLine(in, "Customer Name: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      customerName = inputLine;
      result = readInputLine(in, "Serial Number: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      serialNumber = inputLine;
      result = readInputLine(in, "Number of CPUs: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      numberOfCPUs = inputLine;
      result = readInputLine(in, "Expiration Date: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      expirationDate = inputLine;
      result = readInputLine(in, "Product Code: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      productCode = inputLine;
      result = readInputLine(in, "Product Version: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      productVersion = inputLine;
      result = readInputLine(in, "License Key: ");
      if (result != License.STATUS_SUCCESS) {
        return result;
      }
      licenseKey = inputLine;
    } catch (FileNotFoundException ex) {
      return License.STATUS_MISSING_FILE; // file does not exist
    } catch (IOException ex) {
      return License.STATUS_UNKNOWN_ERROR; // io error occurred
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ex) {
        return License.STATUS_UNKNOWN_ERROR;
      }
    }
    return License.STATUS_SUCCESS;
  }
}
