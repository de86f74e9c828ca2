// Stand-in for the audiobook playback SDK's content description (io.audioengine.mobile.Content).
package io.audioengine.mobile;

public class Content {
    private final String id;

    public Content(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
