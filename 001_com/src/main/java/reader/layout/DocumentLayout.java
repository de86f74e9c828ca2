package reader.layout;

/**
 * The layout of the open document (pages side by side or one at a time) as the reader holds it.
 */
public class DocumentLayout {
}
