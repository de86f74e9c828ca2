/*
 * Serves a fixed list of font families through the ReaderState interface from a single lazily
 * created instance. getInstance builds the object on its first call and returns it afterwards;
 * getItems builds the list on its first call, wraps it as unmodifiable and caches it, so every
 * later call returns that same list. The three flag methods return constants whatever the state.
 */
package app.reader.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import reader.settings.ReaderState;
import reader.state.FontFamilyItem;

public class FontCatalog implements ReaderState {
    /**
     * Null until the first getInstance call, then holds the one FontCatalog that every call
     * returns.
     */
    private static FontCatalog instance;
    /**
     * Raw List caching the font list; null until getItems first runs, after which it is never
     * reassigned.
     */
    private List fonts;

    private FontCatalog() {
    }

    public static FontCatalog getInstance() {
        if (instance == null) {
            instance = new FontCatalog();
        }

        return instance;
    }

    /**
     * Fixed answers: isEmpty is always false, while isSelected and isLoading are always true, even
     * after getItems has built the list.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public List<FontFamilyItem> getItems() {
        // The null check makes the build happen once; ids follow a pattern, regular faces 1 to 9,
        // light faces at regular id plus 16 such as Jost 5 to 21, and bold faces at regular id
        // plus 32 such as Roboto 9 to 41.
        if (this.fonts == null) {
            ArrayList fontFamilyItems = new ArrayList();
            fontFamilyItems.add(new FontFamilyItem(1, "Baskervville", "/fonts/Baskervville-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(2, "Crimson Text", "/fonts/CrimsonText-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(3, "Gelasio", "/fonts/Gelasio-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(4, "Gentium Book", "/fonts/GentiumBookPlus-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(5, "Jost", "/fonts/Jost-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(6, "Lato", "/fonts/Lato-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(7, "Merriweather", "/fonts/Merriweather-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(8, "OpenDyslexic", "/fonts/OpenDyslexic-Regular.otf"));
            fontFamilyItems.add(new FontFamilyItem(9, "Roboto", "/fonts/Roboto-Regular.ttf"));
            // Light variants
            fontFamilyItems.add(new FontFamilyItem(21, "Jost Light", "/fonts/JostLight-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(22, "Lato Light", "/fonts/LatoLight-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(23, "Merriweather Light", "/fonts/MerriweatherLight-Regular.ttf"));
            fontFamilyItems.add(new FontFamilyItem(25, "Roboto Light", "/fonts/RobotoLight-Regular.ttf"));
            // Bold variants
            fontFamilyItems.add(new FontFamilyItem(33, "Baskervville Bold", "/fonts/Baskervville-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(34, "Crimson Text Bold", "/fonts/CrimsonText-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(35, "Gelasio Bold", "/fonts/Gelasio-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(36, "Gentium Book Bold", "/fonts/GentiumBookPlus-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(37, "Jost Bold", "/fonts/Jost-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(38, "Lato Bold", "/fonts/Lato-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(39, "Merriweather Bold", "/fonts/Merriweather-Bold.ttf"));
            fontFamilyItems.add(new FontFamilyItem(40, "OpenDyslexic Bold", "/fonts/OpenDyslexic-Bold.otf"));
            fontFamilyItems.add(new FontFamilyItem(41, "Roboto Bold", "/fonts/Roboto-Bold.ttf"));
            // Wrapping makes add or remove on the returned list throw
            // UnsupportedOperationException, and the local list is kept nowhere else, so the
            // contents stay fixed.
            this.fonts = Collections.unmodifiableList(fontFamilyItems);
        }

        return this.fonts;
    }
}
