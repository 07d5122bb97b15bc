/*
 * Gives an OSTreeMap collection view the Set type; all behaviour comes from
 * OSTreeMapCollectionView.
 */
package com.zenvenix.util;

import java.util.Set;

/**
 * Set view for OSTreeMap.
 *
 */
class OSTreeMapSetView<E> extends OSTreeMapCollectionView<E> implements Set<E> {

  OSTreeMapSetView(OSTreeMap map, int enumerateWhat) {
    super(map, enumerateWhat);
  }
}
