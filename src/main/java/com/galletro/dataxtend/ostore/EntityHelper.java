/*
 * Static hooks that persistent entity classes call for extent membership, inverse relationships,
 * cascading destroys, dependent-object copying and field assignment. A cascading destroy uses a
 * per-thread set. beforeDestroyed seeds it with the entity, lets dxCascadeRemove and the
 * cascadeRemove helpers grow it, tells SessionManager handlers, then destroys the other members.
 * Replaced dependent values are not destroyed at once: the reconcile and replace methods put the
 * old copy on the owner's destroy queue through enqueueDestroy, and finishFlushContents later
 * destroys the queued objects. The set*Field methods check that a value is not already owned
 * elsewhere before writing it through the engine's GenericObject.
 */
package com.galletro.dataxtend.ostore;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.DestroyOptions;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectNotExportedException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.galletro.dataxtend.ostore.imp.DXSet;
import com.galletro.dataxtend.ostore.imp.SessionManager;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class EntityHelper
{
    public static void addToExtent(Database objDb, IPersistentEntity e)
    {
        ObjectStore.migrate(e, objDb, false);
    }

    public static void postPersisted(IPersistentEntity e)
    {
        // Database.of must return the implementation Database class, otherwise this cast throws
        // ClassCastException.
        com.zenvenix.imp.Database db = (com.zenvenix.imp.Database)
                                  Database.of(e);
        try
        {
            db.getEntityExtentManager(true).addToExtent(e);
        }
        catch (ObjectNotExportedException ex)
        {
            // Entities outside the default segment must be exported first.
            throw new EntityException("Entities must be in the default segment unless exported: " 
                                       + e.getClass().getName() + "{" + e.dxGetPrimaryKey() + "}");
        }
    }
    
    /**
     * Does nothing when the inverse entity is null or already gone, so removing a link to a
     * destroyed target does not fail; otherwise invAttr is passed on to dxRemoveFromInverse.
     */
    public static void removeFromInverse(IPersistentEntity inv, int invAttr, 
                                  IPersistentEntity owning)
    {
        if (inv == null)
            return;
        try
        {
            // Called only as a liveness probe and its result is discarded: an
            // ObjectNotFoundException here means the entity no longer exists.
            inv.dxGetPrimaryKey();
        }
        catch (ObjectNotFoundException ex)
        {
            return;
        }
        inv.dxRemoveFromInverse(invAttr, owning);
    }

    /**
     * Always throws; the entity argument does not appear in the message.
     */
    public static void cantWritePrimaryKey(IPersistentEntity e)
    {
        throw new EntityException(
                "Cannot change the primary key of an entity after it has been persisted");
    }
    
    // Per-thread set of the entities taking part in the current cascading destroy.
    private static ThreadLocal<Set<IPersistentEntity>> cascadeSetsPerThread = 
        new ThreadLocal<Set<IPersistentEntity>>() {
            // Each thread lazily gets its own empty set, so destroys running on different threads
            // never share cascade state.
            protected Set<IPersistentEntity> initialValue() {
                return new HashSet<IPersistentEntity>();
            }
    };
    
    /**
     * If e is already in this thread's set, it belongs to a cascade in progress, so only its own
     * extent removal and dependent cleanup at the end run. Otherwise e starts a new cascade: an
     * outer cascade's set is set aside and restored afterwards, and the outermost cascade clears
     * the set when it finishes.
     */
    public static void beforeDestroyed(IPersistentEntity e)
    {
        Set<IPersistentEntity> cycleKiller = cascadeSetsPerThread.get();
        boolean oldEnough = cycleKiller.contains(e);
        if (!oldEnough)
        {
            Set<IPersistentEntity> oldSet = null; 
            // A non-empty set that lacks e means this destroy began inside another cascade, for
            // example from a dxPreRemove or a handler; a fresh set keeps the two cascades from
            // mixing.
            if (!cycleKiller.isEmpty())
            {
                oldSet = cycleKiller;
                cycleKiller = new HashSet<IPersistentEntity>();
                cascadeSetsPerThread.set(cycleKiller);
            }
            try
            {
                // now figure out our cascade set
                e.dxPreRemove();
                // e is added before cascading so a cycle back to it stops, because cascadeRemove's
                // add returns false for a member already present. Example: if A's dxCascadeRemove
                // passes B to cascadeRemove and B's passes A back, the set ends as {A, B} and
                // recursion ends.
                cycleKiller.add(e);
                e.dxCascadeRemove(cycleKiller);    
                
                // Now notify any change synchronization handlers
                Vector handlers = ObjectManager.getChangeSynchronizationHandlers();
                // Handlers are optional; only those that are SessionManager instances see the
                // cascade set, and they see it before any member is destroyed.
                if (handlers != null)
                {
                    for (Object handler : handlers)
                    {
                        if (handler instanceof SessionManager)
                            ((SessionManager)handler).beforeDestroyedCascadeSet(e, cycleKiller);    
                    }
                }
                for (IPersistentEntity o : cycleKiller)
                {
                    // e itself is not destroyed in this loop. If destroying a member re-enters
                    // beforeDestroyed on this thread, that member is found in the set and no new
                    // cascade is computed for it.
                    if (o != e)
                        ObjectStore.destroy(o, DestroyOptions.ASSERT_NO_DANGLING_REFERENCES);
                }
            }
            finally
            {
                // This also runs when a pre-remove hook, handler or destroy throws, so a failure
                // cannot leave stale members that would make a later destroy on this thread skip
                // its cascade.
                if (oldSet != null)
                    cascadeSetsPerThread.set(oldSet);
                else
                    cycleKiller.clear(); // empty the thread's set for the next outermost destroy
            }
        }
        
        // Now, actually delete ourselves
        ((com.zenvenix.imp.Database)Database.of(e)).getEntityExtentManager(true).removeFromExtent(e);
        // Runs on every call, whether e started the cascade or joined one, and always after the
        // extent removal above.
        e.dxDestroyDependents();
    }

    /**
     * Null, already destroyed and already collected entities are skipped, which is what makes
     * repeated or cyclic references terminate.
     */
    public static void cascadeRemove(IPersistentEntity e, Set<IPersistentEntity> cycleKiller)
    {
        if (e == null)
            return;
        try
        {
            e.dxGetPrimaryKey();
        }
        catch (ObjectNotFoundException ex)
        {
            return;
        }
        // Set.add returns false for a duplicate, so each entity's dxCascadeRemove runs at most
        // once per cascade set.
        if (!cycleKiller.add(e))
            return;
        
        e.dxCascadeRemove(cycleKiller);
    }
    
    public static void cascadeRemove(Collection<? extends IPersistentEntity> c, Set<IPersistentEntity> cycleKiller)
    {
        if (c != null)
        {
            // Iterates a snapshot array, so the loop is unaffected if cascading changes c itself.
            IPersistentEntity[] elements = c.toArray(new IPersistentEntity[c.size()]);
            for (int i = 0; i < elements.length; i++)
            {
                IPersistentEntity elem = elements[i];
                // Null elements are skipped, as in the single-entity overload.
                if (elem == null)
                    continue;
                try
                {
                    // make sure it isn't already deleted.
                    elem.dxGetPrimaryKey();
                }
                catch (ObjectNotFoundException ex)
                {
                    continue;
                }
                
                if (cycleKiller.add(elem))
                    elem.dxCascadeRemove(cycleKiller);
            }
        }
    }
    
    /**
     * Returns a distinct String with the same characters; a null argument throws
     * NullPointerException, as in the number, array and Date overloads.
     */
    public static String copyDependentObject(String str)
    {
        return new String(str);
    }

    public static BigInteger copyDependentObject(BigInteger b)
    {
        // Rebuilding from the two's-complement bytes gives an equal value in a new object;
        // example: 300 becomes bytes {1, 44} and back to 300.
        return new BigInteger(b.toByteArray());
    }
    
    public static BigDecimal copyDependentObject(BigDecimal b)
    {
        // The unscaled value also goes through a byte array, so the copy shares no BigInteger with
        // b; example: 12.34 is unscaled 1234 with scale 2 and is rebuilt the same way.
        return new BigDecimal(new BigInteger(b.unscaledValue().toByteArray()), b.scale());
    }

    public static byte[] copyDependentObject(byte[] array)
    {
        // Element-by-element copy of the same length; an empty array yields a new empty array.
        byte[] copy = new byte[array.length];
        System.arraycopy(array,
                         0,
                         copy,
                         0,
                         array.length);
        return copy;
    }

    public static char[] copyDependentObject(char[] array)
    {
        char[] copy = new char[array.length];
        System.arraycopy(array,
                         0,
                         copy,
                         0,
                         array.length);
        return copy;
    }
    
    public static Date copyDependentObject(Date date)
    {
        // Only the millisecond time carries over; the result is a plain java.util.Date even when
        // date is a subclass.
        return new Date(date.getTime());
    }

    public static Collection copyDependentObject(Collection<?> collection)
    {   
        // Returns a new DXSet built from the collection, not an instance of the argument's own
        // class.
        return new DXSet(collection);
    }
    
    public static Object createForwardReference(Class<?> objClass, Object pk, Database objDb)
    {
        // The class must implement IPersistentEntity or the cast throws ClassCastException;
        // dxNewEntity then gives the empty instance its primary key and database.
        IPersistentEntity ref = 
            (IPersistentEntity)ClassInfo.get(objClass).create();
        ref.dxNewEntity(pk, objDb);
        return ref;
    }

    /**
     * Compares by reference, not equals, so an equal but different String still puts the old copy
     * on the owner's destroy queue. A null copy or the identical object queues nothing; newValue
     * is always returned for the caller to store.
     */
    public static String reconcileDependentObject(IPersistentEntity owning, String newValue, String copy)
    {   
        if (copy != null && copy != newValue)
            enqueueDestroy(owning, copy);
        return newValue;
    }
    
    /**
     * Same reference rule as the String overload.
     */
    public static BigInteger reconcileDependentObject(IPersistentEntity owning, BigInteger newVal, BigInteger copy)
    {   
        if (copy != null && copy != newVal)
            enqueueDestroy(owning, copy);
        return newVal;
    }
    
    
    public static BigDecimal reconcileDependentObject(IPersistentEntity owning, BigDecimal newVal, BigDecimal copy)
    {   
        if (copy != null && copy != newVal)
            enqueueDestroy(owning, copy);
        return newVal;
    }
    
    
    /**
     * Equal lengths reuse the stored array: value's elements are copied into copy, copy is
     * returned and nothing is queued. Example: old length 4 and new length 4 return the old array
     * with new contents; a new length of 5 or a null value queues the old array and returns value.
     */
    public static byte[] reconcileDependentObject(IPersistentEntity owning, byte[] value, byte[] copy)
    {
        if (copy != null && copy != value)
        {
            // If one array is null or their lengths differ, then assignment of the buffer is appropriate.
            // Otherwise, copy the elements into the existing reference.
            if (value == null || value.length != copy.length)
                enqueueDestroy(owning, copy);
            else
            {
                System.arraycopy(value,
                                 0,
                                 copy,
                                 0,
                                 copy.length);
                
                return copy; 
            }
        }
            
        return value;
    }

    /**
     * Same rule as the byte[] overload: equal lengths overwrite and return copy; otherwise copy is
     * queued for destroy.
     */
    public static char[] reconcileDependentObject(IPersistentEntity owning, char[] value, char[] copy)
    {
        if (copy != null && copy != value)
        {
            // If one array is null or their lengths differ, then assignment of the buffer is appropriate.
            // Otherwise, copy the elements into the existing reference.
            if (value == null || value.length != copy.length)
                enqueueDestroy(owning, copy);
            else
            {
                System.arraycopy(value,
                                 0,
                                 copy,
                                 0,
                                 copy.length);
                
                return copy; 
            }
        }
            
        return value;
    }
    
    /**
     * A non-null new Date is written into the existing copy with setTime, so the stored object
     * keeps its identity; only a null value queues the old copy and returns null.
     */
    public static Date reconcileDependentObject(IPersistentEntity owning, Date value, Date copy)
    {
        if (copy != null && copy != value)
        {
            if (value != null)
            {
                copy.setTime(value.getTime());
                
                return copy;
            }

            enqueueDestroy(owning, copy);
        }
        
        return value;
    }
    
    /**
     * Like reconcileDependentObject but returns nothing, for callers that keep newValue
     * themselves.
     */
    public static void replaceDependentObject(IPersistentEntity owning, Object newValue, Object copy)
    {   
        if (copy != null && copy != newValue)
            enqueueDestroy(owning, copy);
    }
    
    /**
     * Removal from the old target runs before adding to the new one, so if both are the same
     * entity, owning is removed and then added back. Either argument may be null to set or clear
     * the link.
     */
    public static void updateInverseRelationship(IPersistentEntity newVal, IPersistentEntity value, int inverseAttr, IPersistentEntity owning)
    {
        if (value != null)
            value.dxRemoveFromInverse(inverseAttr, owning);
        if (newVal != null)
            newVal.dxAddToInverse(inverseAttr, owning);
    }

    /**
     * Exactly one hook runs per call: dxPrePersist when the engine reports ref as newly
     * persistent, otherwise dxPreUpdate.
     */
    public static void preFlushContents(IPersistentEntity owning, ObjectReference ref)
    {
        boolean persist = false;
        
        if (ObjRefUtils.isNewlyPersistent(ref))
        {      
            persist = true;
            owning.dxPrePersist();
        }
        
        if (!persist)
            owning.dxPreUpdate();
    }
    
    /**
     * Returns the collection actually stored, which can be a new valueClass instance, so callers
     * must keep the return value. dbFieldIndex is 1-based, as getFields()[dbFieldIndex - 1] shows.
     */
    public static Collection setOneToManyRelationshipField(GenericObject owner, int dbFieldIndex, Collection value, ClassInfo ci, Class valueClass, IPersistentEntity e)
    {
        com.zenvenix.imp.GenericObject impOwner = (com.zenvenix.imp.GenericObject)owner;
        // Ensure that the value is persistent and can be stored into this field
        if (value != null)
        {
            if (!(value instanceof IPersistent))
            {
                // Create a new Persistent Java collection
                try
                {
                    // valueClass needs an accessible no-argument constructor; any failure here,
                    // including one from addAll, is rethrown as FatalInternalException naming the
                    // field and entity.
                    Collection coll = (Collection) valueClass.newInstance();
                    coll.addAll(value);
                    value = coll;
                }
                catch (Exception ex)
                {
                    throw new FatalInternalException("Unable to create a persistent object of class " + valueClass.getName() +
                                                     " for field " + ci.getFields()[dbFieldIndex - 1].getName() +
                                                     " in object " + e.getClass().getName() + "{" + e.dxGetPrimaryKey() + "}" +
                                                     " because " + ex);
                }
            }
            else
            {
                // Here we know that the new value is persistent so we check
                // to make sure that the object doesn't belong to some other
                // field.
                if (ObjectStore.isPersistent(value))
                {
                    // A persistent collection for which isFieldModified reports true is rejected
                    // before the field is written.
                    if (impOwner.isFieldModified(dbFieldIndex, value, ci))
                        throwDependentObjectSharingException(ci, dbFieldIndex, e);
                }
            }
        }
        
        // Set the value of the field
        impOwner.setClassField(dbFieldIndex, value, ci);

        return value;
    }

    /**
     * Arrays are never wrapped: a destroyed array, or a persistent one for which isFieldModified
     * is true, is rejected; anything else is stored as is.
     */
    public static Object setDependentArrayField(GenericObject owner, int dbFieldIndex, Object value, ClassInfo ci, IPersistentEntity e)
    {
        com.zenvenix.imp.GenericObject impOwner = (com.zenvenix.imp.GenericObject)owner;
            
        // Ensure that the value is persistent and can be stored into this field
        if (value != null)
        {
            if (ObjectStore.isDestroyed(value))
            {
                // The object has been destroyed, so the value cannot be
                // stored into this field.
                throwDependentObjectSharingException(ci, dbFieldIndex, e);
            }
            else
            {
                if (ObjectStore.isPersistent(value))
                {
                    if (impOwner.isFieldModified(dbFieldIndex, value, ci))
                        throwDependentObjectSharingException(ci, dbFieldIndex, e);
                }
            }
        }
        
        // Set the value of the field
        impOwner.setClassField(dbFieldIndex, value, ci);

        return value;
    }
    
    /**
     * Non-persistent values are wrapped by a valueClass constructor called with value, e and
     * dbFieldNum; dbFieldNum is separate from the 1-based dbFieldIndex used for the field lookup.
     * Persistent values get the same destroyed and isFieldModified checks as
     * setDependentArrayField.
     */
    public static Object setDependentClassField(GenericObject owner, int dbFieldIndex, Object value, ClassInfo ci, Class valueClass, IPersistentEntity e, int dbFieldNum)
    {
        com.zenvenix.imp.GenericObject impOwner = (com.zenvenix.imp.GenericObject)owner;
        
        if (value != null)
        {
            if (!(value instanceof IPersistent))
            {
                // Create a new Persistent Java object
                try
                {
                    // Call the Dependent Object constructor
                    Class valClass = value.getClass();
                    // getConstructor matches parameter types exactly, so valueClass must declare a
                    // constructor for value's exact runtime class; one taking a supertype is not
                    // found, which ends in FatalInternalException.
                    Constructor theCtor = valueClass.getConstructor(new Class[] { valClass, IPersistentEntity.class, Integer.TYPE });
                    Object newValue = theCtor.newInstance(new Object[] { value, e, Integer.valueOf(dbFieldNum) });
                    value = newValue;
                }
                catch (Exception ex)
                {
                    throw new FatalInternalException("Unable to create a persistent object of class " + valueClass.getName() +
                                                     " for field " + ci.getFields()[dbFieldIndex - 1].getName() +
                                                     " in object " + e.getClass().getName() + "{" + e.dxGetPrimaryKey() + "}" +
                                                     " because " + ex);
                }
            }
            else
            {
                if (ObjectStore.isDestroyed(value))
                {
                    // The object has been destroyed, so the value cannot be
                    // stored into this field.
                    throwDependentObjectSharingException(ci, dbFieldIndex, e);
                }
                else
                {
                    if (ObjectStore.isPersistent(value))
                    {
                        if (impOwner.isFieldModified(dbFieldIndex, value, ci))
                            throwDependentObjectSharingException(ci, dbFieldIndex, e);
                    }
                }
            }
        }
        
        // Set the value of the field
        impOwner.setClassField(dbFieldIndex, value, ci);

        return value;
   }

    /**
     * Copies instead of rejecting: a destroyed value, or a persistent one for which
     * isFieldModified is true, is replaced by copyDependentObject, and the copy is stored and
     * returned.
     */
    public static BigInteger setDependentBigIntegerField(GenericObject owner, int dbFieldIndex, 
                                                  BigInteger value, ClassInfo ci, 
                                                  IPersistentEntity e)
    {
        com.zenvenix.imp.GenericObject impOwner = (com.zenvenix.imp.GenericObject)owner;
        if (value != null)
        {
            if (ObjectStore.isDestroyed(value))
                value = copyDependentObject(value);
            else if (ObjectStore.isPersistent(value))
            {
                if (impOwner.isFieldModified(dbFieldIndex, value, ci))
                    value = copyDependentObject(value);
            }
        }
        impOwner.setClassField(dbFieldIndex, value, ci);
        return value;
    }


    /**
     * Adds a third case to the BigInteger rule: a non-persistent BigDecimal whose unscaled
     * BigInteger is persistent is also copied, and the copy rebuilds that BigInteger.
     */
    public static BigDecimal setDependentBigDecimalField(GenericObject owner, int dbFieldIndex, 
                                                  BigDecimal value, ClassInfo ci, 
                                                  IPersistentEntity e)
    {
        com.zenvenix.imp.GenericObject impOwner = (com.zenvenix.imp.GenericObject)owner;
        if (value != null)
        {
            if (ObjectStore.isDestroyed(value))
                value = copyDependentObject(value);
            else if (ObjectStore.isPersistent(value))
            {
                if (impOwner.isFieldModified(dbFieldIndex, value, ci))
                    value = copyDependentObject(value);
            }
            else if (ObjectStore.isPersistent(value.unscaledValue()))
                value = copyDependentObject(value);
        }
        impOwner.setClassField(dbFieldIndex, value, ci);
        return value;
    }

    /**
     * Follows the BigInteger rule but stores through setUniqueStringField rather than
     * setClassField.
     */
    public static String setDependentStringField(GenericObject owner, int dbFieldIndex, String value, ClassInfo ci, IPersistentEntity e)
    {
        com.zenvenix.imp.GenericObject impOwner = (com.zenvenix.imp.GenericObject)owner;
    
        if (value != null)
        {
            if (ObjectStore.isDestroyed(value))
                value = copyDependentObject(value);
            else if (ObjectStore.isPersistent(value))
            {
                if (impOwner.isFieldModified(dbFieldIndex, value, ci))
                    value = copyDependentObject(value);
            }
        }

        impOwner.setUniqueStringField(dbFieldIndex, value, ci);
        return value;
    }
    
    public static void finishFlushContents(IPersistentEntity owning, Class clazz)
    {
        // Find the nearest class of the entity that is annotated as an Entity;
        // only the flush for that class processes the destroy queue.
        Class entityStartClass = owning.getClass();
        // If neither the entity's class nor any ancestor carries @Entity, this walk reaches a null
        // superclass and fails with NullPointerException.
        while (!isPersistentEntityClass(entityStartClass))
            entityStartClass = entityStartClass.getSuperclass();
        
        // Example: Sub extends Base with @Entity only on Base; a call with clazz == Sub does
        // nothing, and the call with clazz == Base destroys the queue.
        if (clazz == entityStartClass)
        {
            Vector v = owning.dxGetDestroyQueue();
            if (v != null)
            {
                for (Object o : v)
                {   
                    // Always use the asserting version of destroy.
                    ObjectStore.destroy(o, DestroyOptions.ASSERT_NO_DANGLING_REFERENCES);
                }
                // The queue is cleared only after every destroy succeeds, so a destroy that throws
                // leaves the queue in place.
                owning.dxSetDestroyQueue(null);
            }
        }
    }
    
    private static boolean isPersistentEntityClass(Class clazz)
    {
        return clazz.getAnnotation(Entity.class) != null;
    }

    /**
     * Always throws, with a message of the form "<class name>.<attrName> is null.".
     */
    public static void reportNullRequiredAttribute(IPersistentEntity e, String attrName)
    {
        throw new IllegalNullAttributeException(e.getClass().getName() + "." + attrName + " is null.");
    }
    
    /**
     * Always throws, so callers can fall through to setClassField knowing a rejected value is
     * never stored.
     */
    private static void throwDependentObjectSharingException(ClassInfo ci, int dbFieldIndex, IPersistentEntity e)
    {
        throw new DependentObjectSharingException(
            "Attribute " + ci.getFields()[dbFieldIndex - 1].getName() +
            " of entity " + e.getClass().getName() + "{" + e.dxGetPrimaryKey() + "}" +
            " references an object that is already persistent " +
            "and not owned by this Entity");
    }
    
    /**
     * Creates the owner's queue on first use; entries are appended in order and duplicates are not
     * filtered, and finishFlushContents destroys them in that order.
     */
    private static void enqueueDestroy(IPersistentEntity owning, Object copy)
    {
        Vector v = owning.dxGetDestroyQueue();
        if (v == null)
        {
            v = new Vector();
            owning.dxSetDestroyQueue(v);
        }
        
        v.add(copy);
    }
}
