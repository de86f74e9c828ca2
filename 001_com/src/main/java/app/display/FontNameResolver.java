package app.display;

/**
 * Implementations map a numeric font id to a font name.
 */
public abstract interface FontNameResolver
{
  public abstract String getFontName(int fontId);
}
