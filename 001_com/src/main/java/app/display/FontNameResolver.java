package app.display;

/**
 * Implementations map a numeric font id to a font name.
 */
public abstract interface FontNameResolver
{
  public abstract String getFontName(int fontId);

  /** The number of pages the names are given for (the scrubber's page count). */
  public abstract int getPageCount();
}
