package records;

/**
 * What the EPUB3 reader narrates: the user's recording or the publisher's narration. The reader
 * changes a copy and reloads only when the copy differs from the settings in force.
 */
public class ReadingSettings {

    public enum Mode { AUTO }

    private boolean userNarration;
    private boolean publisherNarration;

    /** A copy of other; with none in force yet, nothing is narrated. */
    public ReadingSettings(ReadingSettings other) {
        if (other != null) {
            userNarration = other.userNarration;
            publisherNarration = other.publisherNarration;
        }
    }

    public void setUserNarration(boolean userNarration) {
        this.userNarration = userNarration;
    }

    public boolean isPublisherNarration() {
        return publisherNarration;
    }

    public void setPublisherNarration(boolean publisherNarration) {
        this.publisherNarration = publisherNarration;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReadingSettings)) {
            return false;
        }
        ReadingSettings s = (ReadingSettings) o;
        return userNarration == s.userNarration && publisherNarration == s.publisherNarration;
    }

    @Override
    public int hashCode() {
        return (userNarration ? 1 : 0) + (publisherNarration ? 2 : 0);
    }
}
