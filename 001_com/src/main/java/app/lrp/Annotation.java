package app.lrp;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

import java.util.UUID;

/**
 * A highlight, with or without a note, on a range of the open book. It is the row that the
 * annotations store keeps (AnnotationsStorage), which the library's highlights screen reads too.
 */
public class Annotation implements AnnotationsStorage.Annotation, Parcelable {

    private long id = -1;
    private String uuid = UUID.randomUUID().toString();
    private String startLocation;
    private String endLocation;
    private String highlightText;
    private String note;
    private String color = "#FFFF00";
    private String pageNumber;
    private String chapterTitle;
    private long createdAt;
    private long lastModified;
    private boolean hasNote;
    private boolean editable = true;
    private String href;

    public Annotation(String startLocation, String endLocation, String highlightText, String pageNumber,
            String chapterTitle) {
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.highlightText = highlightText;
        this.pageNumber = pageNumber;
        this.chapterTitle = chapterTitle;
        this.createdAt = System.currentTimeMillis();
        this.lastModified = createdAt;
    }

    /** An annotation as the store keeps it. */
    public Annotation(AnnotationsStorage.Annotation stored) {
        this(stored.getStartAbsOffset(), stored.getEndAbsOffset(), stored.getHighlightedText(), stored.getPageNumber(),
                null);
        this.id = stored.getId();
        this.note = stored.getNoteText();
        this.hasNote = stored.isNoteAvailable();
        this.color = stored.getColor();
        this.createdAt = stored.getModifiedTime();
        this.lastModified = stored.getModifiedTime();
    }

    protected Annotation(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        startLocation = in.readString();
        endLocation = in.readString();
        highlightText = in.readString();
        note = in.readString();
        color = in.readString();
        pageNumber = in.readString();
        chapterTitle = in.readString();
        createdAt = in.readLong();
        lastModified = in.readLong();
        hasNote = in.readInt() != 0;
        editable = in.readInt() != 0;
    }

    public static final Creator<Annotation> CREATOR = new Creator<Annotation>() {
        @Override
        public Annotation createFromParcel(Parcel in) {
            return new Annotation(in);
        }

        @Override
        public Annotation[] newArray(int size) {
            return new Annotation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(uuid);
        out.writeString(startLocation);
        out.writeString(endLocation);
        out.writeString(highlightText);
        out.writeString(note);
        out.writeString(color);
        out.writeString(pageNumber);
        out.writeString(chapterTitle);
        out.writeLong(createdAt);
        out.writeLong(lastModified);
        out.writeInt(hasNote ? 1 : 0);
        out.writeInt(editable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The book's resource that the highlight is in, as the EPUB reader resolves it. */
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /** The page (the reading-order position) the highlight is on. */
    public void setPosition(String position) {
        this.pageNumber = position;
    }

    public String getUuid() {
        return uuid;
    }

    /** Where the highlight starts. */
    public String getLocation() {
        return startLocation;
    }

    public String getStartPosition() {
        return startLocation;
    }

    public String getEndPosition() {
        return endLocation;
    }

    @Override
    public String getStartAbsOffset() {
        return startLocation;
    }

    @Override
    public String getEndAbsOffset() {
        return endLocation;
    }

    public String getHighlightText() {
        return highlightText;
    }

    @Override
    public String getHighlightedText() {
        return highlightText;
    }

    @Override
    public boolean isHightlightTextAvailable() {
        return highlightText != null;
    }

    public String getNote() {
        return note;
    }

    @Override
    public String getNoteText() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean isNoteAvailable() {
        return hasNote && note != null && !note.isEmpty();
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    @Override
    public String getColor() {
        return color;
    }

    public void setColorHex(String color) {
        this.color = color;
    }

    @Override
    public String getPageNumber() {
        return pageNumber;
    }

    /** The page the highlight starts on, as the reader numbers its pages. */
    public String getStartPage() {
        return pageNumber;
    }

    /** Sorts highlights by page, then by when they were made: "page,created". */
    public String getSortKey() {
        return pageNumber + "," + createdAt;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /** When the highlight or its note last changed. */
    public long getTimestamp() {
        return lastModified;
    }

    @Override
    public long getModifiedTime() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isEditable() {
        return editable;
    }
}
