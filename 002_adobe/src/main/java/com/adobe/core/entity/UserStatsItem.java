/*
 * Holds four counts of a user's activity: bookmarked, played, commented and rated. Each is set and
 * read through its own setter and getter.
 */
package com.adobe.core.entity;

public class UserStatsItem {
    /**
     * Each count starts at zero and the setters accept any int, negatives included.
     */
    private int bookmarked;
    private int played;
    private int commented;
    private int rated;

    public int getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(int bookmarked) {
        this.bookmarked = bookmarked;
    }

    public int getPlayed() {
        return played;
    }

    public void setPlayed(int played) {
        this.played = played;
    }

    public int getCommented() {
        return commented;
    }

    public void setCommented(int commented) {
        this.commented = commented;
    }

    public int getRated() {
        return rated;
    }

    public void setRated(int rated) {
        this.rated = rated;
    }
}
