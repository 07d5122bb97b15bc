package com.zenvenix.filter.classfile;

/**
 * Sorts an array that a subclass reaches through size, compare and swap.
 */
abstract class ArraySorter {
    abstract int size();

    /** Negative, zero or positive as the element at index1 sorts before, with or after the one at index2. */
    abstract int compare(int index1, int index2);

    abstract void swap(int index1, int index2);

    /** Insertion sort: stable, and the arrays sorted here are short. */
    void sortArray() {
        int n = size();
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && compare(j - 1, j) > 0; j--) {
                swap(j - 1, j);
            }
        }
    }
}
