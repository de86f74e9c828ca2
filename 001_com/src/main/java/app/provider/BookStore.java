/*
 * Finds a book by hash bytes or by string, or lists them all.
 */
package app.provider;

import java.util.List;

public interface BookStore {
    Book getBook(byte[] hash);
    Book findBook(String mid);
    List<Book> getBooks();
}
