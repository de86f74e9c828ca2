package app.provider;

public interface ReadingStore {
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
     * Positions are addressed by a key plus a second string; page additionally narrows
     * removePosition.
     */
    void markPosition(String key, long saveAllSessions, boolean c, boolean current);
    void updatePosition(String key, String str, int page, int offset, boolean saveAllSessions, int useDefault, long reversed);
    /**
     * The last parameter is a boolean here but a long in updatePosition and savePosition.
     */
    void setPositionFlag(String key, String str, int page, int offset, boolean saveAllTimes, int useDefault, boolean reversed);
    void savePosition(String key, String str, int page, int offset, boolean c, int useDefault, long reversed);
    void removePosition(String key, String str, int page);
    ReadingPosition getPosition(String key, String str);
    String getPositionKey(boolean alternate);
}
