/*
 * Contract for word lookup: look up, select or remove a selection, and format entries.
 */
package app.provider;

public interface LookupController {
    void remove(String selection);
    Book getStore();
    String format(LookupEntry entry);
    boolean isAvailable(String showDialog);
    String lookup(String selection);
    void select(String selection);
}
