package com.zenvenix.examples;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.Persistent;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSHashMap;
import com.zenvenix.util.OSHashSet;
import com.zenvenix.util.query.FreeVariableBindings;
import com.zenvenix.util.query.FreeVariables;
import com.zenvenix.util.query.Query;

import java.util.Iterator;

/**
 * Puts a few objects into persistent collections, queries them with a free variable, then
 * stores them in a new database and reads them back. Usage: Example database-path
 */
public class Example {

    /** The transaction type for update. */
    private static final int UPDATE = 7;

    /** The transaction type for reading. */
    private static final int READ_ONLY = 6;

    /**
     * The stored class. Its hooks copy its fields to and from the stored image, and its accessors
     * fetch the contents of an instance read from a database first.
     */
    public static class Book extends Persistent {
        public String title;
        public int year;

        public Book(String title, int year) {
            this.title = title;
            this.year = year;
        }

        /** Makes the hollow instance that a database fills. */
        public Book(ClassInfo info) {
        }

        public void initializeContents(GenericObject source) {
            ClassInfo info = ClassInfo.get(Book.class);
            title = source.getStringField(1, info);
            year = source.getIntField(2, info);
        }

        public void flushContents(GenericObject dest) {
            ClassInfo info = ClassInfo.get(Book.class);
            dest.setStringField(1, title, info);
            dest.setIntField(2, year, info);
        }

        public void clearContents() {
            title = null;
            year = 0;
        }

        public String toString() {
            Persistent.fetch(this);
            return title + " (" + year + ")";
        }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Example database-path");
            System.exit(2);
        }
        OSHashSet<Book> books = new OSHashSet<Book>();
        OSHashMap<String, Book> byTitle = new OSHashMap<String, Book>();
        String[] titles = {"Dune", "Emma", "Ulysses", "Beloved"};
        int[] years = {1965, 1815, 1922, 1987};
        for (int i = 0; i < titles.length; i++) {
            Book book = new Book(titles[i], years[i]);
            books.add(book);
            byTitle.put(book.title, book);
        }

        FreeVariables variables = new FreeVariables();
        variables.put("since", int.class);
        Query query = new Query(Book.class, "year >= since", variables);
        FreeVariableBindings bindings = new FreeVariableBindings();
        bindings.put("since", 1900);
        System.out.println("Books since 1900:");
        for (Iterator it = query.select(books, bindings).iterator(); it.hasNext(); ) {
            System.out.println("  " + it.next());
        }
        System.out.println("Emma is in the map: " + byTitle.get("Emma"));

        // The storage engine checks its licence here; without one it ends the program.
        Session session = Session.create(null, null);
        session.join();
        Database db = Database.create(args[0], Database.allRead | Database.allWrite);
        Transaction tx = Transaction.begin(UPDATE);
        db.createRoot("books", byTitle);
        tx.commit();
        tx = Transaction.begin(READ_ONLY);
        OSHashMap<String, Book> stored = (OSHashMap<String, Book>) db.getRoot("books");
        System.out.println("Read back " + stored.size() + " books from " + args[0] + ":");
        for (Book book : stored.values()) {
            System.out.println("  " + book);
        }
        tx.commit();
        db.close();
        session.terminate();
    }
}
