package com.galletro.dataxtend.ostore;

/**
 * Subclass of EntityException, so handlers for that type also catch this one.
 */
public class DependentObjectSharingException extends EntityException
{

  /**
   * Create an exception with a detail message.
   * @param msg the detail message
   */
  public DependentObjectSharingException(String msg)
  {
    super(msg);
  }
}
