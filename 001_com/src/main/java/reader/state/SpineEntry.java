package reader.state;

/**
 * One entry of the EPUB3 reader's page strip, in spine order: the file of the page's thumbnail
 * and its description.
 */
public interface SpineEntry {
    String getFileName();

    String getDescription();
}
