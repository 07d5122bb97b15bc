package com.galletro.dataxtend.ostore;

/**
 * A helper interface that receives the target entities
 * reported by an entity.
 */
public interface IEntitySorter
{
    /**
     * Receives each entity reported through IPersistentEntity.dxFindTargetEntities.
     */
    public void targetEntity(IPersistentEntity target);
}
