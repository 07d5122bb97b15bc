/*
 * Tests Query, which compiles a predicate string over a class and then selects or picks the
 * matching elements of a collection. The shared fixture is three Person objects, ANN, BOB and CID,
 * linked in a static block. The select helper runs a query over all three and returns a HashSet,
 * so order does not matter. The tests cover scans of plain and OSHashSet collections, free
 * variables bound per call, ordering, index use through a proxy IndexedCollection, parse and type
 * errors, precedence, numeric promotion, overload choice and nulls in paths.
 */
package com.zenvenix.util.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSHashSet;
import com.zenvenix.util.query.parser.ParseException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import org.junit.Test;

public class QueryTest {

    /**
     * Queries reach the public fields and methods by name; score is private yet still serves in an
     * ordering.
     */
    public static class Person {
        public String name;
        public int age;
        public Person friend;
        public Integer rank;
        private double score;

        Person(String name, int age, double score) {
            // new String makes a distinct object, so name == "Bob" only matches if strings compare
            // by value, not identity.
            this.name = new String(name);
            this.age = age;
            this.score = score;
        }

        public String getName() {
            return name;
        }

        /**
         * The two kind overloads let a query show which one Java's rules would pick for an int or
         * an Integer argument.
         */
        public String kind(long x) {
            return "long";
        }

        public String kind(Integer x) {
            return "Integer";
        }
    }

    private static final Person ANN = new Person("Ann", 30, 1.5);
    private static final Person BOB = new Person("Bob", 25, 2.5);
    private static final Person CID = new Person("Cid", 40, 0.5);
    private static final List<Person> ALL = Arrays.asList(ANN, BOB, CID);

    static {
        // Only ANN has a friend and only BOB a rank; the others keep null, which the null-path
        // tests rely on.
        ANN.friend = BOB;
        BOB.rank = 2;
    }

    private static HashSet<Object> set(Object... elements) {
        return new HashSet<Object>(Arrays.asList(elements));
    }

    private static HashSet<Object> select(String query) {
        return new HashSet<Object>(new Query(Person.class, query).select(ALL));
    }

    @Test
    public void selectAndPickOnAFieldComparison() {
        OSHashSet<Object> osSet = new OSHashSet<Object>();
        osSet.addAll(ALL);
        List<Object> list = new ArrayList<Object>(ALL);
        // A String in the list is not a Person; select and pick must skip it rather than fail.
        list.add("not a Person");
        Query older = new Query(Person.class, "age >= 30");
        Query bob = new Query(Person.class, "name == \"Bob\"");
        for (Collection<Object> c : Arrays.<Collection<Object>>asList(list, osSet)) {
            assertEquals(set(ANN, CID), new HashSet<Object>(older.select(c)));
            assertSame(BOB, bob.pick(c));
        }
        try {
            // With no match, pick throws NoSuchElementException.
            new Query(Person.class, "age > 99").pick(list);
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void freeVariablesAreBoundAtRunTime() {
        FreeVariables fv = new FreeVariables();
        fv.put("min", int.class);
        fv.put("who", String.class);
        // fv fixes the types of min and who; their values come at select time from a
        // FreeVariableBindings.
        Query q = new Query(Person.class, "age >= min && name != who", fv);
        FreeVariableBindings b = new FreeVariableBindings();
        // min 30 keeps ANN and CID, and who Cid then drops CID.
        b.put("min", 30);
        b.put("who", "Cid");
        assertEquals(set(ANN), new HashSet<Object>(q.select(ALL, b)));
        b.put("min", 20);
        // With who null, name != who holds for everyone, and min 20 admits all three ages.
        b.put("who", null);
        assertEquals(set(ANN, BOB, CID), new HashSet<Object>(q.select(ALL, b)));
        // A String bound to the int variable min, and later a missing binding, each fail with
        // QueryException at select.
        b.put("min", "20");
        try {
            q.select(ALL, b);
            fail();
        } catch (QueryException expected) {
        }
        b.remove("min");
        try {
            q.select(ALL, b);
            fail();
        } catch (QueryException expected) {
        }
    }

    @Test
    public void orderingSpecificationOrdersTheResult() {
        // The null argument passes no free variables; the last argument is the ordering.
        Query byAge = new Query(Person.class, "age > 20", null, "age descending");
        Iterator<?> i = byAge.iterator(ALL);
        // Descending ages 40, 30 and 25 give CID, ANN, BOB.
        assertSame(CID, i.next());
        assertSame(ANN, i.next());
        assertSame(BOB, i.next());
        // score is private: read through reflection.
        Query byScore = new Query(Person.class, "age < 40", null, "score ascending");
        // age < 40 leaves ANN with 1.5 and BOB with 2.5; ascending score puts ANN first, and pick
        // also yields ANN.
        assertEquals(Arrays.asList(ANN, BOB), new ArrayList<Object>(byScore.select(ALL)));
        assertSame(ANN, byScore.pick(ALL));
    }

    /**
     * Makes a dynamic proxy for the one interface, routing every call to h.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
    }

    /**
     * ALL with an index on "age" that holds only the given elements (as if out of date), in
     * place of an OSTreeSet, whose indexes need a database session. Keys compare as BTreeIndex
     * keys do: compareKey(k) &gt; 0 when k is greater than the current key.
     */
    private static Collection<Object> indexedOnAge(Person... indexed) {
        // A TreeMap from age to person serves as the index, holding only the persons passed in.
        final TreeMap<Integer, Person> index = new TreeMap<Integer, Person>();
        for (Person p : indexed) {
            index.put(p.age, p);
        }
        // Any IndexMap method returns an iterator: with no arguments over the whole map, otherwise
        // from the first key not below the int value of the first argument.
        final IndexMap map = proxy(IndexMap.class, (o, m, a) -> {
            final Iterator<Map.Entry<Integer, Person>> it = (a == null ? index
                    : index.tailMap(((Number) a[0]).intValue())).entrySet().iterator();
            // Holds the entry reached by the last advance, which currentValue and compareKey read.
            final Object[] current = new Object[1];
            return proxy(IndexIterator.class, (o2, m2, a2) -> {
                switch (m2.getName()) {
                    case "hasNext": return it.hasNext();
                    case "advance": current[0] = it.next(); return null;
                    case "currentValue": return ((Map.Entry<?, ?>) current[0]).getValue();
                    case "compareKey": return Integer.compare(((Number) a2[0]).intValue(),
                            (Integer) ((Map.Entry<?, ?>) current[0]).getKey());
                    default: throw new UnsupportedOperationException(m2.getName());
                }
            });
        });
        // getSuperIndex yields the map only for Person.class and path age; every other call goes
        // to ALL, so iteration still sees all three persons.
        return proxy(IndexedCollection.class, (o, m, a) -> m.getName().equals("getSuperIndex")
                ? ("age".equals(a[1]) && a[0] == Person.class ? map : null) : m.invoke(ALL, a));
    }

    @Test
    public void indexOfTheCollectionIsUsed() {
        Collection<Object> c = indexedOnAge(ANN, CID);
        Query q = new Query(Person.class, "age == 25");
        // BOB is missing from the index, so only a scan finds him.
        assertEquals(set(), new HashSet<Object>(q.select(c)));
        assertEquals(set(BOB), new HashSet<Object>(q.select(ALL)));
        // age + 0 is not a bare key, so no index lookup is made and the scan finds BOB.
        assertEquals(set(BOB), new HashSet<Object>(new Query(Person.class, "age + 0 == 25").select(c)));
        // Range bounds from both conjuncts, key on either side; the whole predicate still applies.
        assertEquals(set(ANN), new HashSet<Object>(new Query(Person.class, "age >= 26 && 40 > age").select(c)));
        // The index bound age > 20 yields ANN and CID, and name != "Ann" then removes ANN.
        assertEquals(set(CID), new HashSet<Object>(new Query(Person.class, "age > 20 && name != \"Ann\"").select(c)));
        // A long key is not narrowed to the int keys of the index (which wraps it): a scan answers.
        assertEquals(set(ANN, BOB, CID), new HashSet<Object>(new Query(Person.class, "age < 3000000000L").select(c)));
        FreeVariables fv = new FreeVariables();
        fv.put("a", Integer.class);
        FreeVariableBindings b = new FreeVariableBindings();
        b.put("a", 40);
        // The key may stand on the right with a free variable on the left; a = 40 reaches CID.
        assertSame(CID, new Query(Person.class, "a == age", fv).pick(c, b));
        // A null in the key's path makes the comparison false, as in a scan.
        fv.put("p", Person.class);
        b.put("p", null);
        assertEquals(set(), new HashSet<Object>(new Query(Person.class, "age == p.age", fv).select(c, b)));
    }

    @Test
    public void syntaxErrorFailsWithTheParserError() {
        try {
            // The input ends after >, so the parser meets end of input at column 7, just past the
            // six characters.
            new Query(Person.class, "age > ");
            fail();
        } catch (QueryException e) {
            assertTrue(e.getCause() instanceof ParseException);
            assertTrue(e.getMessage().contains("Encountered \"<EOF>\" at line 1, column 7."));
        }
    }

    @Test
    public void typeErrorsAreQueryExceptions() {
        // Each fails type checking: an unknown field, a String against an int, a predicate that is
        // not boolean, negating an int, a string sum against a number, and an unknown method.
        String[] bad = {"agee > 1", "name > 1", "age", "!age", "name + 1 == 2", "friend.nosuch() == 1"};
        for (String s : bad) {
            try {
                new Query(Person.class, s);
                fail(s);
            } catch (QueryException expected) {
            }
        }
    }

    @Test
    public void precedenceAndArithmetic() {
        // 10 + 2 * 10 is 30, which only ANN's age matches.
        assertEquals(set(ANN), select("age == 10 + 2 * 10"));
        // && binds tighter than ||; with || first nothing would match.
        assertEquals(set(ANN), select("age - 5 == 25 || age == 40 && name == \"Bob\""));
        // Only 40 fits: -40 < -35, 40 / 7 is 5 by integer division, and 40 % 7 is 5.
        assertEquals(set(CID), select("-age < -35 && age / 7 == 5 && age % 7 == 5"));
    }

    @Test
    public void stringAndNumericComparisons() {
        // Strings compare by value and by compareTo.
        assertEquals(set(ANN), select("name == \"Ann\""));
        // By compareTo, Bob and Cid are not below Bob, while Ann is.
        assertEquals(set(BOB, CID), select("name >= \"Bob\""));
        // A call can follow a method result; charAt(0) is compared with the char literal.
        assertEquals(set(CID), select("getName().charAt(0) == 'C'"));
        // Binary numeric promotion: int with double and long, double with int, wrappers unboxed.
        assertEquals(set(ANN), select("age == 30.0"));
        // age < 30L keeps only BOB, whose score 2.5 exceeds 2.
        assertEquals(set(BOB), select("age < 30L && score > 2"));
        // BOB's rank 2 times 1.5 is 3.0; the null ranks of the others make their comparisons
        // false.
        assertEquals(set(BOB), select("rank * 1.5 == 3"));
        // Overloads resolve as in Java: a method applicable without boxing is chosen first.
        assertEquals(set(ANN, BOB, CID), select("kind(age) == \"long\" && kind(rank) == \"Integer\""));
    }

    @Test
    public void nullsInPathsMakeComparisonsFalse() {
        // ANN's friend is BOB; BOB and CID have no friend, so their comparisons are false.
        assertEquals(set(ANN), select("friend.name == \"Bob\""));
        // Even != is false on a null path, so BOB and CID do not match.
        assertEquals(set(ANN), select("friend.age != 1"));
        // Negation flips the false results for BOB and CID, while ANN's friend age of 25 makes
        // hers false.
        assertEquals(set(BOB, CID), select("!(friend.age == 25)"));
        // Comparing the friend reference itself with null is an ordinary test, true for BOB and
        // CID.
        assertEquals(set(BOB, CID), select("friend == null"));
        // BOB's rank 2 is not below 2, and null ranks give false, so nothing matches.
        assertEquals(set(), select("rank < 2"));
    }
}
