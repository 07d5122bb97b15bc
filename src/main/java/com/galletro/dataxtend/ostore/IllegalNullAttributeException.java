/*
 * EntityException subtype carrying only a message, thrown by
 * EntityHelper.reportNullRequiredAttribute.
 */
package com.galletro.dataxtend.ostore;

public class IllegalNullAttributeException extends EntityException
{
    public IllegalNullAttributeException(String message)
    {
        super(message);
    }
}
