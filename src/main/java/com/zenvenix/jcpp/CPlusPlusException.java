/*
 * Lets exception classes raised from native errors carry a settable message.
 */
package com.zenvenix.jcpp;

public interface CPlusPlusException {
public String getMessage();
public void setMessage(String message);
}
