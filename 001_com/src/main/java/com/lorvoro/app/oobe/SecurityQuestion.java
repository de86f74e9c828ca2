package com.lorvoro.app.oobe;

/**
 * One security question offered at account creation: the cloud's id for it and its text.
 */
public class SecurityQuestion {
    public final int id;
    public final String text;

    public SecurityQuestion(int id, String text) {
        this.id = id;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
