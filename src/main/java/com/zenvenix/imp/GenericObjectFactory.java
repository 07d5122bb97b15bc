package com.zenvenix.imp;

/**
 * Makes the GenericObjects of an ObjectManager's pool; the auxiliary data is the ObjectManager,
 * whose server supplies the storage-specific subclass.
 */
class GenericObjectFactory implements Pool.Factory {

    public PoolElement create(Object auxData) {
	return ((ObjectManager)auxData).sv.makeGenericObject();
    }
}
