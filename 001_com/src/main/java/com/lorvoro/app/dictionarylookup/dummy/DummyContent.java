package com.lorvoro.app.dictionarylookup.dummy;

/**
 * Placeholder content of the lookup word list's detail pane: an item with the text it shows.
 */
public class DummyContent {

    public static class DummyItem {
        public String content;
    }
}
