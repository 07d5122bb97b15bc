/*
 * Five bare constants, ALL, PERSIST, MERGE, REMOVE and REFRESH, without fields or methods.
 */
package com.galletro.dataxtend.ostore;

public enum CascadeType
{
  ALL,
  PERSIST,
  MERGE,
  REMOVE,
  REFRESH
}
