/*
 * Declares per-book reading-position storage, identified by EAN and title id. Each point keeps a
 * synced and a local position with their times, and getLastReadingEan and save take a sync flag.
 */
package com.lorvoro.lib.nookinterfaces;

public interface LastReadingPointStorage {
    interface LastReadingPoint {
        public String getSyncedReadingPoint();
        public String getLocalReadingPoint();
        public long getLocalLastReadingTime();
        public long getSyncedLastReadingTime();
    }

    public String getLastReadingEan(boolean sync);
    public LastReadingPointStorage.LastReadingPoint load(String bookEan, String titleId);
    public void save(String bookEan, String titleId, int fileType, int update, boolean sync);
}
