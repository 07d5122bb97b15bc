/*
 * Runtime-retained marker annotation allowed only on fields; it has no members to set.
 */
package com.galletro.dataxtend.ostore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.FIELD})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Id
{
}
