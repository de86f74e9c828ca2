package com.adobe.core.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adobe.core.model.Game;

import java.io.ByteArrayOutputStream;

/**
 * One stored featured game: the game, its id, its place in the featured list and its screenshot,
 * kept as PNG bytes so that it can be stored in the featured-games table.
 */
public class FeaturedGamesInfo {
    private String gameId;
    private Game game;
    private int position = -1;
    private byte[] gameImage;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public byte[] getGameImageAsByteArray() {
        return gameImage;
    }

    public void setGameImageAsByteArray(byte[] gameImage) {
        this.gameImage = gameImage;
    }

    /** Null when no screenshot is stored. */
    public Bitmap getGameImageAsBitmap() {
        return gameImage == null ? null : BitmapFactory.decodeByteArray(gameImage, 0, gameImage.length);
    }

    public void setGameImageAsBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            gameImage = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        gameImage = out.toByteArray();
    }
}
