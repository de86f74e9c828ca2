/*
 * Holds a theme's colours as plain ints and offers three ways to build one: every colour given,
 * only a name with all colours left 0, or a copy of another theme. Of the setters, only name,
 * background and the palette colour can change after construction. Several getters are aliases
 * that read the same field, so callers using different names get one value.
 */
package reader.state;

/**
 * A reading theme: its name, the colours of the page (background, text, accent, links, three
 * highlight colours), the navigation bar colour resource, and the base colours that the theme
 * editor's sliders started from. Saved themes are kept as JSON.
 */
public class ThemeInfo {
    private String name;
    private int navColor;
    private int backgroundColor;
    private int fontColor;
    private int accentColor;
    private int linkColor;
    private int highlight1Color;
    private int highlight2Color;
    private int highlight3Color;
    /**
     * The base colours are stored apart from the current ones, and setBackgroundColor changes only
     * backgroundColor, so a base colour keeps the value the theme was built or copied with.
     */
    private int backgroundBaseColor;
    private int fontBaseColor;
    private int linkBaseColor;
    private int highlight1BaseColor;
    private int highlight2BaseColor;
    private int highlight3BaseColor;
    /** The colour picked in a palette. */
    private int color;

    /**
     * Takes every colour but the palette colour, which stays 0 until setColor or the copy
     * constructor sets it.
     */
    public ThemeInfo(String name, int navColor, int backgroundColor, int fontColor, int accentColor, int linkColor,
                     int highlight1Color, int highlight2Color, int highlight3Color,
                     int backgroundBaseColor, int fontBaseColor, int linkBaseColor,
                     int highlight1BaseColor, int highlight2BaseColor, int highlight3BaseColor) {
        this.name = name;
        this.navColor = navColor;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
        this.accentColor = accentColor;
        this.linkColor = linkColor;
        this.highlight1Color = highlight1Color;
        this.highlight2Color = highlight2Color;
        this.highlight3Color = highlight3Color;
        this.backgroundBaseColor = backgroundBaseColor;
        this.fontBaseColor = fontBaseColor;
        this.linkBaseColor = linkBaseColor;
        this.highlight1BaseColor = highlight1BaseColor;
        this.highlight2BaseColor = highlight2BaseColor;
        this.highlight3BaseColor = highlight3BaseColor;
    }

    /**
     * With only a name, every colour field keeps Java's default of 0.
     */
    public ThemeInfo(String name) {
        this.name = name;
    }

    /** A copy of [other], or an unnamed theme when there is none. */
    public ThemeInfo(ThemeInfo other) {
        // The null check sits inside the this(...) call because that call has to be the first
        // statement of the constructor.
        this(other == null ? "" : other.name);
        if (other != null) {
            navColor = other.navColor;
            backgroundColor = other.backgroundColor;
            fontColor = other.fontColor;
            accentColor = other.accentColor;
            linkColor = other.linkColor;
            highlight1Color = other.highlight1Color;
            highlight2Color = other.highlight2Color;
            highlight3Color = other.highlight3Color;
            backgroundBaseColor = other.backgroundBaseColor;
            fontBaseColor = other.fontBaseColor;
            linkBaseColor = other.linkBaseColor;
            highlight1BaseColor = other.highlight1BaseColor;
            highlight2BaseColor = other.highlight2BaseColor;
            highlight3BaseColor = other.highlight3BaseColor;
            // The palette colour is copied as well, so a copy matches its source in all fifteen
            // ints and the name.
            color = other.color;
        }
    }

    /**
     * Unlike the copy constructor, a null source gives null here rather than an unnamed theme.
     */
    public static ThemeInfo copyOf(ThemeInfo other) {
        return other == null ? null : new ThemeInfo(other);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getNavColor() { return navColor; }
    public int getBackgroundColor() { return backgroundColor; }
    /**
     * The theme list's swatch reads this same field, so changing the background also changes what
     * getSwatchColor returns.
     */
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getFontColor() { return fontColor; }
    /**
     * Returns the same field as getFontColor.
     */
    public int getTextColor() { return fontColor; }
    public int getAccentColor() { return accentColor; }
    public int getLinkColor() { return linkColor; }
    public int getHighlight1Color() { return highlight1Color; }
    public int getHighlight2Color() { return highlight2Color; }
    public int getHighlight3Color() { return highlight3Color; }
    /**
     * These three, and the green, blue and yellow getters, read the same fields as
     * getHighlight1Color to getHighlight3Color; for example getHighlightColor2 and
     * getBlueHighlightColor both return highlight2Color.
     */
    public int getHighlightColor1() { return highlight1Color; }
    public int getHighlightColor2() { return highlight2Color; }
    public int getHighlightColor3() { return highlight3Color; }
    /** The highlight colours of the menu's green, blue and yellow swatches. */
    public int getGreenHighlightColor() { return highlight1Color; }
    public int getBlueHighlightColor() { return highlight2Color; }
    public int getYellowHighlightColor() { return highlight3Color; }
    public int getBackgroundBaseColor() { return backgroundBaseColor; }
    public int getFontBaseColor() { return fontBaseColor; }
    public int getLinkBaseColor() { return linkBaseColor; }
    public int getHighlight1BaseColor() { return highlight1BaseColor; }
    public int getHighlight2BaseColor() { return highlight2BaseColor; }
    public int getHighlight3BaseColor() { return highlight3BaseColor; }
    /** The colour the theme shows as in the theme list: its background. */
    public int getSwatchColor() { return backgroundColor; }
    /**
     * Stays 0 unless setColor is called or the theme was copied from one that had it set.
     */
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
}
