/*
 * Per-book lookup history keyed by mid: add, remove or list entries.
 */
package app.provider;

import java.util.Vector;

public interface LookupHistoryStore {
    void addLookup(String mid, LookupEntry entry);
    void removeLookup(String mid, LookupEntry entry);
    Vector<LookupEntry> getHistory(String mid);
}
