package bn.ereader.views;

/** Where a cover thumbnail sits in its view's box. */
public enum ThumbAlignment {
    BOTTOM
}
