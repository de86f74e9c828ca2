// Stand-in for the audiobook playback SDK's chapter of a content (io.audioengine.mobile.Chapter).
package io.audioengine.mobile;

public class Chapter {
    private final int part;
    private final int chapter;

    public Chapter(int part, int chapter) {
        this.part = part;
        this.chapter = chapter;
    }

    public int getPart() {
        return part;
    }

    public int getChapter() {
        return chapter;
    }

    /** The name shown for the chapter: its part and number. */
    public String friendlyName() {
        return "Part " + part + ", Chapter " + chapter;
    }
}
