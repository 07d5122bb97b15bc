package com.zenvenix.examples;

import com.zenvenix.Database;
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
 * stores them in a new database. Usage: Example database-path
 */
public class Example {

    /** The transaction type for update. */
    private static final int UPDATE = 7;

    /** The stored class. */
    public static class Book {
        public String title;
        public int year;

        public Book(String title, int year) {
            this.title = title;
            this.year = year;
        }

        public String toString() {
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
        db.close();
        session.terminate();
        System.out.println("Stored " + byTitle.size() + " books in " + args[0]);
    }
}
