/*
 * A persistent sorted set that doubles as an extent; each constructor only forwards its arguments
 * to OSTreeSet, and a static block registers the class's metadata when the class loads.
 */
package com.galletro.dataxtend.ostore.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;
import com.zenvenix.util.OSTreeSet;

/**
 * A class that implements a persistent TreeSet, which also has
 * a primary index.
 * 
 */
public class TreeSetExtent<E>
	extends OSTreeSet<E>
	implements PersistentExtent<E> {

	  public TreeSetExtent(ClassInfo _ci) {
	    super(_ci);
	  }

	  public TreeSetExtent(Placement _p) {
	    super(_p);

	  }

	  public TreeSetExtent(Placement _p, boolean _limitToStringRep) {
	    super(_p, _limitToStringRep);
	  }

	  /**
	   * The entity type and field name match the arguments that setPrimaryIndex takes.
	   */
	  public TreeSetExtent(Placement _p, Class _entityType, String _field) {
	    super(_p, _entityType, _field);
	  }

	 
	  // --------------------------------------------------------
	  // class data
	  // --------------------------------------------------------
	  static final long serialVersionUID = 415329544989828117L;

	  private static final ClassInfo classinfo;

	  static {
		// The class is looked up by its fully qualified name, so this string must change if the
		// class is renamed or moved.
		classinfo = ClassInfo.register(ClassInfo.getDynamic(
				"com.galletro.dataxtend.ostore.imp.TreeSetExtent"));
	  }

}
