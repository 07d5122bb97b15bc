/*
 * Checks that an EntityExtent whose class is a subclass of the extent's top class gives back from
 * toArray only the elements of that subclass. subView builds such a view by hand. Proxies supply
 * the persistent extent and its reference, the view is allocated without a constructor, and set
 * writes its private fields by reflection, so no session or database is needed.
 */
package com.galletro.dataxtend.ostore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.zenvenix.IPersistent;
import com.zenvenix.imp.ObjectReference;
import com.galletro.dataxtend.ostore.imp.PersistentExtent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;

public class EntityExtentTest
{
    static class Top extends TestEntity { Top(Object pk) { super(pk); } }
    static class Sub extends Top { Sub(Object pk) { super(pk); } }

    /**
     * A subclass view over a stand-in extent that looks persistent; the constructor is bypassed
     * because it asks the session for the extent's database.
     */
    @SuppressWarnings("unchecked")
    private static EntityExtent<Sub> subView(List<Object> elements) throws Exception
    {
        // Short-returning methods get 0 because a proxy that returns null for a primitive return
        // type throws NullPointerException on unboxing.
        ObjectReference ref = (ObjectReference) Proxy.newProxyInstance(EntityExtentTest.class.getClassLoader(),
                new Class[] { ObjectReference.class },
                (proxy, method, args) -> method.getReturnType() == short.class ? (short) 0 : null);
        // ODIgetRef yields the reference above, and every other call goes to the List method with
        // the same name and parameter types on elements. So the List.of contents decide size,
        // iteration and the rest of the extent's answers.
        Object extent = Proxy.newProxyInstance(EntityExtentTest.class.getClassLoader(),
                new Class[] { PersistentExtent.class, IPersistent.class },
                (proxy, method, args) -> method.getName().equals("ODIgetRef") ? ref
                        : List.class.getMethod(method.getName(), method.getParameterTypes()).invoke(elements, args));
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        // allocateInstance creates the object without running any constructor, so its fields keep
        // their default values until the three set calls below.
        EntityExtent<Sub> view = (EntityExtent<Sub>) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, EntityExtent.class);
        set(view, "persistentExtent", extent);
        set(view, "topClass", Top.class);
        set(view, "theClass", Sub.class);
        return view;
    }

    private static void set(EntityExtent<?> view, String name, Object value) throws Exception
    {
        // getDeclaredField looks only at EntityExtent itself and not its superclasses, so each
        // name must be declared there.
        Field f = EntityExtent.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    @Test
    public void subclassViewToArrayHoldsExactlyTheMatches() throws Exception
    {
        Sub s = new Sub("s");
        EntityExtent<Sub> view = subView(List.of(new Top("a"), s, new Top("b")));
        // Of a, s and b only s is a Sub, so the zero-length argument yields a new Sub[1] holding
        // s. In roomy, s goes to index 0 and, under the Collection.toArray contract, the next slot
        // becomes null, which replaces y.
        assertArrayEquals(new Sub[] { s }, view.toArray(new Sub[0]));
        Sub[] roomy = { new Sub("x"), new Sub("y") };
        assertArrayEquals(new Sub[] { s, null }, view.toArray(roomy));
    }
}
