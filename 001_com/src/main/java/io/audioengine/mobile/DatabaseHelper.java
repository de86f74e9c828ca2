package io.audioengine.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import m.a.a;

import rx.functions.Func1;

/**
 * Represents a SQLiteHelper to manage database creation and upgrades.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * One shared helper, created lazily by getInstance.
     */
    private static DatabaseHelper instance;

    /* Maps a cursor to a content object */
    static final Func1<Cursor, Content> contentMapper = cursor -> {
        Content.Builder builder = new Content.Builder();
        builder.id(Db.getString(cursor, "contentId"));
        builder.title(Db.getString(cursor, "title"));
        builder.subTitle(Db.getString(cursor, "subtitle"));
        builder.description(Db.getString(cursor, "description"));
        builder.coverUrl(Db.getString(cursor, "coverUrl"));
        builder.sampleUrl(Db.getString(cursor, "sampleUrl"));
        builder.gradeLevel(Db.getString(cursor, "gradeLevel"));
        builder.commonCore(Db.getBoolean(cursor, "commonCore"));
        builder.chapterized(Db.getBoolean(cursor, "chapterized"));
        builder.publisher(Db.getString(cursor, "publisher"));

        // Comma-separated columns are split with surrounding spaces trimmed, so "A , B,C" gives
        // [A, B, C]. A null column leaves the builder field unset.
        if (Db.getString(cursor, "author") != null) {
            builder.authors(Arrays.asList(Db.getString(cursor, "author").split("\\s*,\\s*")));
        }

        if (Db.getString(cursor, "narrator") != null) {
            builder.narrators(Arrays.asList(Db.getString(cursor, "narrator").split("\\s*,\\s*")));
        }

        builder.size(Db.getLong(cursor, "size"));

        if (Db.getString(cursor, "series") != null) {
            builder.series(Arrays.asList(Db.getString(cursor, "series").split("\\s*,\\s*")));
        }

        builder.runtime(Db.getString(cursor, "runtime"));
        builder.language(Db.getString(cursor, "language"));
        // The column is spelled "abridgment", while the builder method is spelled abridgement.
        builder.abridgement(Db.getString(cursor, "abridgment"));
        builder.copyright(Db.getString(cursor, "copyright"));
        builder.titleAcquisitionStatus(Db.getString(cursor, "titleAcquisitionStatus"));
        // ContentBuilder writes these dates as Date.getTime() millisecond values.
        builder.streetDate(Db.getDate(cursor, "streetDate"));
        builder.timesBestsellerDate(Db.getDate(cursor, "timesBestSellerDate"));
        builder.metadataSig(Db.getString(cursor, "metaDataSignature"));
        return builder.build();
    };

    /* Maps a cursor to a chapter object */
    static final Func1<Cursor, Chapter> chapterMapper = cursor -> {
        Chapter.Builder builder = new Chapter.Builder();
        builder.contentId(Db.getString(cursor, "contentId"));
        builder.part(Db.getInt(cursor, "partNumber"));
        builder.chapter(Db.getInt(cursor, "chapterNumber"));

        // A null status reads as NOT_DOWNLOADED. A stored name that is not a DownloadStatus
        // constant makes valueOf throw IllegalArgumentException. ChapterBuilder stores name(),
        // which keeps the two in step.
        if (Db.getString(cursor, "downloadStatus") != null) {
            builder.downloadStatus(DownloadStatus.valueOf(Db.getString(cursor, "downloadStatus")));
        } else {
            builder.downloadStatus(DownloadStatus.NOT_DOWNLOADED);
        }

        builder.duration(Db.getInt(cursor, "duration"));
        builder.size(Db.getLong(cursor, "size"));

        // key and url are only set when the column is non-null.
        if (Db.getString(cursor, "key") != null) {
            builder.key(Db.getString(cursor, "key"));
        }

        if (Db.getString(cursor, "path") != null) {
            builder.url(Db.getString(cursor, "path"));
        }

        builder.playlistToken(Db.getString(cursor, "playlistToken"));
        return builder.build();
    };

    /* Maps a cursor to an AudioRoot object */
    static final Func1<Cursor, AudioRoot> audioRootMapper = cursor -> {
        a.a("Audio Root cursor size is %d", cursor.getCount());
        // contentId and downloadRoot must be non-null, or requireNonNull throws
        // NullPointerException. newDownloadRoot may be null.
        return new AudioRoot(Objects.requireNonNull(Db.getString(cursor, "contentId")),
                Objects.requireNonNull(Db.getString(cursor, "downloadRoot")),
                Db.getString(cursor, "newDownloadRoot"));
    };

    /* Maps a cursor to a content id */
    static final Func1<Cursor, String> contentIdMapper = cursor -> Db.getString(cursor, "contentId");

    /* Takes the first column in any SQLite statement and maps it to a string value */
    static final Func1<Cursor, String> firstColumnMapper = cursor -> Db.getString(cursor, 0);

    private DatabaseHelper(Context context) {
        // Schema version 7. onCreate builds the latest schema directly, and onUpgrade must bring
        // every older version to the same shape.
        super(context, "audioengine.db", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE content( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contentId text NOT NULL UNIQUE, " +
                "title text, " +
                "subtitle text, " +
                "description text, " +
                "genre text, " +
                "genreList text, " +
                "series text, " +
                "author text, " +
                "narrator text, " +
                "publisher text, " +
                "abridgment text, " +
                "runtime text, " +
                "sampleUrl text, " +
                "language text, " +
                "streetDate text, " +
                "gradeLevel text, " +
                "coverUrl text, " +
                "size integer, " +
                "chapterized text, " +
                "commonCore text, " +
                "copyright text, " +
                "BISAC1 text, " +
                "BISAC2 text, " +
                "BISAC3 text, " +
                "timesBestSellerDate text, " +
                "awards text, " +
                "metaDataSignature text, " +
                "titleAcquisitionStatus text);");

        db.execSQL("CREATE TABLE chapters( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contentId text NOT NULL, " +
                "partNumber INTEGER NOT NULL, " +
                "chapterNumber INTEGER NOT NULL, " +
                "duration integer, " +
                "size integer, " +
                "key text, " +
                "playlistToken text, " +
                "downloadStatus text, " +
                "path text, " +
                "UNIQUE (contentId," +
                "chapterNumber," +
                "partNumber));");

        db.execSQL("CREATE TABLE audio(" +
                "contentId TEXT PRIMARY KEY, " +
                "downloadRoot TEXT, " +
                "newDownloadRoot TEXT);");

        // These indexes are created only here; onUpgrade never creates them.
        db.execSQL("CREATE INDEX contentId ON content(contentId)");
        db.execSQL("CREATE INDEX chapterContentId ON chapters(contentId)");
        db.execSQL("CREATE INDEX chapterId ON chapters(" +
                        "contentId, " +
                        "partNumber, " +
                        "chapterNumber)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        a.c("Old version %d. New version %d", oldVersion, newVersion);
        try {
            if (oldVersion <= 4) {
                // Renaming first frees the names so the new tables can be created, and keeps the
                // old rows available for the copy below.
                db.execSQL("ALTER TABLE content RENAME TO content_old;");
                db.execSQL("ALTER TABLE chapters RENAME TO chapters_old;");

                db.execSQL("CREATE TABLE content( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "contentId text NOT NULL UNIQUE, " +
                        "title text, " +
                        "subtitle text, " +
                        "description text, " +
                        "genre text, " +
                        "genreList text, " +
                        "series text, " +
                        "author text, " +
                        "narrator text, " +
                        "publisher text, " +
                        "abridgment text, " +
                        "runtime text, " +
                        "sampleUrl text, " +
                        "language text, " +
                        "streetDate text, " +
                        "gradeLevel text, " +
                        "coverUrl text, " +
                        "size integer, " +
                        "chapterized text, " +
                        "commonCore text, " +
                        "copyright text, " +
                        "BISAC1 text, " +
                        "BISAC2 text, " +
                        "BISAC3 text, " +
                        "timesBestSellerDate text, " +
                        "awards text, " +
                        "metaDataSignature text, " +
                        "titleAcquisitionStatus text);");

                db.execSQL("CREATE TABLE chapters( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "contentId text NOT NULL, " +
                        "partNumber INTEGER NOT NULL, " +
                        "chapterNumber INTEGER NOT NULL, " +
                        "duration integer, " +
                        "size integer, " +
                        "key text, " +
                        "playlistToken text, " +
                        "downloadStatus text, " +
                        "path text, " +
                        "UNIQUE (contentId," +
                        "chapterNumber," +
                        "partNumber));");

                // Only columns that exist in old content tables are copied. Newer columns such as
                // metaDataSignature start out null.
                db.execSQL("INSERT INTO content (" +
                        "contentId, " +
                        "title, " +
                        "subtitle, " +
                        "description, " +
                        "genre, " +
                        "author, " +
                        "narrator, " +
                        "publisher, " +
                        "abridgment, " +
                        "runtime, " +
                        "sampleUrl, " +
                        "language, " +
                        "streetDate, " +
                        "gradeLevel, " +
                        "coverUrl, " +
                        "size, " +
                        "chapterized, " +
                        "commonCore" +
                        ") SELECT " +
                        "contentId, " +
                        "title, " +
                        "subtitle, " +
                        "description, " +
                        "genre, " +
                        "author, " +
                        "narrator, " +
                        "publisher, " +
                        "abridgment, " +
                        "runtime, " +
                        "sampleUrl, " +
                        "language, " +
                        "streetDate, " +
                        "gradeLevel, " +
                        "coverUrl, " +
                        "size, " +
                        "chapterized, " +
                        "commonCore" +
                        " FROM content_old");

                // Chapters tables from version 3 and below have no playlistToken column, so
                // selecting it would fail.
                if (oldVersion <= 3) {
                    db.execSQL("INSERT INTO chapters (" +
                            "contentId, " +
                            "partNumber, " +
                            "chapterNumber, " +
                            "duration, " +
                            "size, " +
                            "key, " +
                            "path, " +
                            "downloadStatus" +
                            ") SELECT " +
                            "contentId, " +
                            "partNumber, " +
                            "chapterNumber, " +
                            "duration, " +
                            "size, " +
                            "key, " +
                            "path, " +
                            "downloadStatus" +
                            " FROM chapters_old");
                } else {
                    db.execSQL("INSERT INTO chapters (" +
                            "contentId, " +
                            "partNumber, " +
                            "chapterNumber, " +
                            "duration, " +
                            "size, " +
                            "key, " +
                            "playlistToken, " +
                            "path, " +
                            "downloadStatus" +
                            ") SELECT " +
                            "contentId, " +
                            "partNumber, " +
                            "chapterNumber, " +
                            "duration, " +
                            "size, " +
                            "key, " +
                            "playlistToken, " +
                            "path, " +
                            "downloadStatus" +
                            " FROM chapters_old");
                }

                // The old tables are dropped only after both copies have run.
                db.execSQL("DROP TABLE IF EXISTS content_old");
                db.execSQL("DROP TABLE IF EXISTS chapters_old");
            }

            // A version 6 database already has the audio table, just without newDownloadRoot.
            // Every other old version gets the table created and filled.
            if (oldVersion == 6) {
                db.execSQL("ALTER TABLE audio ADD COLUMN newDownloadRoot TEXT;");
            } else {
                db.execSQL("CREATE TABLE audio(" +
                        "contentId TEXT PRIMARY KEY, " +
                        "downloadRoot TEXT, " +
                        "newDownloadRoot TEXT);");
                // This must follow the chapters migration, since it reads the chapters table.
                insertAudioRoots(db);
            }
        } catch (SQLException e) {
            a.b("Exception upgrading database: %s", e.getMessage());
            throw e;
        }
    }

    /**
     * Only the first context passed is kept. Later calls return the same helper and ignore their
     * argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /* Fills the audio table with the download root of every downloaded title */
    private void insertAudioRoots(SQLiteDatabase db) {
        // The distinct query grouped by contentId gives one row per downloaded title. Its path
        // comes from one of that title's downloaded chapters.
        Cursor audioRoots = db.query(true,
                "chapters",
                new String[] {"contentId", "path"},
                "downloadStatus = ?",
                new String[] {DownloadStatus.DOWNLOADED.toString()},
                "contentId",
                null,
                null,
                null);

        try {
            if (audioRoots.moveToFirst()) {
                while (!audioRoots.isAfterLast()) {
                    String id = audioRoots.getString(0);
                    String chapterPath = audioRoots.getString(1);
                    // Drops the last two path segments, so "/x/y/z/ch1.mp3" gives "/x/y/z" and then
                    // "/x/y". The path must contain at least two '/' characters, or lastIndexOf
                    // returns -1 and substring throws.
                    chapterPath = chapterPath.substring(0, chapterPath.lastIndexOf("/"));
                    String audioRoot = chapterPath.substring(0, chapterPath.lastIndexOf("/"));
                    // newDownloadRoot is left null for migrated rows.
                    db.execSQL("INSERT INTO audio (contentId, downloadRoot) values(?, ?)", new Object[] {id, audioRoot});
                    audioRoots.moveToNext();
                }
            }
        } finally {
            audioRoots.close();
        }
    }

    /**
     * Builder for the {@link ContentValues} of a {@link Content} row.
     */
    public static final class ContentBuilder {
        /**
         * build returns this same ContentValues instance, so setters called after build still
         * change it.
         */
        private final ContentValues values;

        /**
         * Class constructor.
         */
        public ContentBuilder() {
            values = new ContentValues();
        }

        /**
         * @param value  Tells if the {@link Content} object is an abridged version or not.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder abridgement(String value) {
            values.put("abridgment", value);
            return this;
        }

        /**
         * @param value  The current aquisition status of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder aquisitionStatus(String value) {
            values.put("titleAcquisitionStatus", value);
            return this;
        }

        /**
         * @param value  The authors of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder author(List<String> value) {
            // contentMapper reads this column back by splitting on commas.
            values.put("author", StringUtils.concatAttributeList(value));
            return this;
        }

        /**
         * Performs building.
         *
         * @return  {@link ContentValues}.
         */
        public ContentValues build() {
            return values;
        }

        /**
         * @param value  Tells if a piece of {@link Content} is chapterized or not.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder chapterized(Boolean value) {
            values.put("chapterized", value);
            return this;
        }

        /**
         * @param value  Tells if a piece of {@link Content} is relevant to the Common Core.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder commonCore(Boolean value) {
            values.put("commonCore", value);
            return this;
        }

        /**
         * @param value  The content id of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder contentId(String value) {
            values.put("contentId", value);
            return this;
        }

        /**
         * @param value  The copyright of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder copyright(String value) {
            values.put("copyright", value);
            return this;
        }

        /**
         * @param value  The cover url of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder coverUrl(String value) {
            values.put("coverUrl", value);
            return this;
        }

        /**
         * @param value  The description of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder description(String value) {
            values.put("description", value);
            return this;
        }

        /**
         * @param value  The genre of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder genre(String value) {
            values.put("genre", value);
            return this;
        }

        /**
         * @param value  The grade level of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder gradeLevel(String value) {
            values.put("gradeLevel", value);
            return this;
        }

        /**
         * @param value  The language of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder language(String value) {
            values.put("language", value);
            return this;
        }

        /**
         * @param value  The metadata signature of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder metadataSignature(String value) {
            values.put("metaDataSignature", value);
            return this;
        }

        /**
         * @param value  The narrators of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder narrator(List<String> value) {
            values.put("narrator", StringUtils.concatAttributeList(value));
            return this;
        }

        /**
         * @param value  The publisher of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder publisher(String value) {
            values.put("publisher", value);
            return this;
        }

        /**
         * @param value  The runtime of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder runtime(String value) {
            values.put("runtime", value);
            return this;
        }

        /**
         * @param value  The sample url of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder sampleUrl(String value) {
            values.put("sampleUrl", value);
            return this;
        }

        /**
         * @param value  The series of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder series(List<String> value) {
            values.put("series", StringUtils.concatAttributeList(value));
            return this;
        }

        /**
         * @param value  The file size of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder size(Long value) {
            values.put("size", value);
            return this;
        }

        /**
         * @param value  The {@link java.util.Date} that a piece of {@link Content} was released.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder streetDate(Date value) {
            // A null date leaves the column out of the values entirely. An update then keeps the
            // stored date, and an insert leaves the column null.
            if (value != null) {
                values.put("streetDate", value.getTime());
            }
            return this;
        }

        /**
         * @param value  The subtitle of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder subTitle(String value) {
            values.put("subtitle", value);
            return this;
        }

        /**
         * @param value  The {@link java.util.Date} that a piece of {@link Content} became a Times bestseller.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder timesBestSellerDate(Date value) {
            if (value != null) {
                values.put("timesBestSellerDate", value.getTime());
            }
            return this;
        }

        /**
         * @param value  The title of a piece of {@link Content}.
         * @return  {@link ContentBuilder}.
         */
        public ContentBuilder title(String value) {
            values.put("title", value);
            return this;
        }
    }

    /**
     * Builder for the {@link ContentValues} of a {@link Chapter} row.
     */
    public static final class ChapterBuilder {
        private final ContentValues values;

        /**
         * Class constructor.
         */
        public ChapterBuilder() {
            values = new ContentValues();
        }

        /**
         * Performs building.
         *
         * @return  {@link ContentValues}.
         */
        public ContentValues build() {
            return values;
        }

        /**
         * @param value  The chapter number of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder chapterNumber(Integer value) {
            values.put("chapterNumber", value);
            return this;
        }

        /**
         * @param value  The content id of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder contentId(String value) {
            values.put("contentId", value);
            return this;
        }

        /**
         * @param value  The download status of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder downloadStatus(DownloadStatus value) {
            // name() matches the DownloadStatus.valueOf in chapterMapper. A null status throws
            // NullPointerException.
            values.put("downloadStatus", value.name());
            return this;
        }

        /**
         * @param value  The duration of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder duration(Long value) {
            values.put("duration", value);
            return this;
        }

        /**
         * @param value  The key of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder key(String value) {
            values.put("key", value);
            return this;
        }

        /**
         * @param value  The part number of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder partNumber(Integer value) {
            values.put("partNumber", value);
            return this;
        }

        /**
         * @param value  The playlist token of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder playlistToken(String value) {
            values.put("playlistToken", value);
            return this;
        }

        /**
         * @param value  The file size of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder size(Long value) {
            values.put("size", value);
            return this;
        }

        /**
         * @param value  The path of a {@link Chapter}.
         * @return  {@link ChapterBuilder}.
         */
        public ChapterBuilder url(String value) {
            // Stored in the "path" column, which chapterMapper reads back into url.
            values.put("path", value);
            return this;
        }
    }
}
