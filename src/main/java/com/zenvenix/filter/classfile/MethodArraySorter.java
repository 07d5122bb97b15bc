/*
 * Lets the ArraySorter base sort a ClassMethod array in place by giving it size, compare and swap
 * over indices. Methods are ordered by name, then by descriptor.
 */
package com.zenvenix.filter.classfile;

class MethodArraySorter extends ArraySorter {
  private ClassMethod[] theArray;

  MethodArraySorter(ClassMethod[] theArray) {
    super();
    this.theArray = theArray;
  }

  @Override
  int size() {
    return theArray.length;
  }

  @Override
  int compare(int index1, int index2) {
    int result;
    // String.compareTo orders by UTF-16 char values; the descriptor only breaks ties between
    // overloads sharing a name.
    result = theArray[index1].name().asString().compareTo(theArray[index2].name().asString());
    if (result == 0) {
      result = theArray[index1].descriptor().asString().compareTo(theArray[index2].descriptor().asString());
    }
    return result;
  }

  @Override
  void swap(int index1, int index2) {
    ClassMethod m;
    m = theArray[index1];
    theArray[index1] = theArray[index2];
    theArray[index2] = m;
  }
}
