/*
 * Contract for reading positions keyed by ean: mark an offset, update, flag, save or remove a
 * position, read one back by ean and file path, and getPositionKey, which picks a key by its local
 * flag.
 */
package app.provider;

public interface ReadingStore {
    /**
     * One stored position: where the reader was, when and on which device it changed, and its
     * local and sync update times.
     */
    interface ReadingPosition {
        String getBookId();
        long getTime();
        int getPage();
        int getOffset();
        long getUpdated();
        String getDevice();
        int getFlags();
        String getKey();
        long getLocalUpdateTime();
        long getSyncUpdateTime();
        int getPageNumber();
        int getFileVersion();
        String getDeviceModel();
    }

    /**
     * Positions are addressed by an ean plus a second string (a location or file path); the page
     * number additionally narrows removePosition.
     */
    void markPosition(String ean, long offset, boolean read, boolean hasMarkRead);
    /**
     * updatePosition and savePosition take the same parameter list; setPositionFlag has
     * pageListAvailable where they have time.
     */
    void updatePosition(String ean, String location, int pageNumber, int bookDna, boolean hasMarkRead, int fileVersion, long time);
    void setPositionFlag(String ean, String location, int pageNumber, int bookDna, boolean hasMarkRead, int fileVersion, boolean pageListAvailable);
    void savePosition(String ean, String location, int pageNumber, int bookDna, boolean hasMarkRead, int fileVersion, long time);
    void removePosition(String ean, String location, int pageNumber);
    ReadingPosition getPosition(String ean, String filePath);
    String getPositionKey(boolean local);
}
