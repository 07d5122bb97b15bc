package com.galletro.dataxtend.ostore;

import com.zenvenix.ObjectException;

/**
 * Extends ObjectException, so handlers for ObjectException also catch entity errors.
 */
public class EntityException extends ObjectException
{
  /**
   * Create an exception with a detail message.
   * @param msg the detail message
   */
  public EntityException(String msg)
  {
    super(msg);
  }
}
