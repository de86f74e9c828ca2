/*
 * Wraps one GameFeedItem and gives it identity by package name: equals and hashCode look only at
 * the wrapped item's package name, so Games in a set or as map keys collapse by that name, and
 * toString delegates to Utils.toJsonString.
 */
package com.adobe.core.model;

import com.adobe.core.entity.GameFeedItem;
import com.adobe.core.webapis.Utils;

public class Game {
    private GameFeedItem game = null;

    public Game() {
    }

    public GameFeedItem getGame() { return this.game; }

    public void setGame(GameFeedItem game) { this.game = game; }

    @Override
    public String toString() { return Utils.toJsonString(this); }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof Game) {
            Game gameObj = (Game) obj;
            // Both sides must hold an item, so a Game without one equals no Game, itself included.
            equals = gameObj.getGame() != null && this.getGame() != null
                    && gameObj.getGame().getPackageName().equals(this.getGame().getPackageName());
        }

        return equals;
    }

    @Override
    public int hashCode() {
        if (this.game == null || this.game.getPackageName() == null) {
            return 0;
        }
        return this.game.getPackageName().hashCode();
    }
}
