package com.lorvoro.usage;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Helpers for the values that reports keep between runs.
 */
public final class Report {
    private Report() {
    }

    /**
     * Turns a serializable value into text that a preference can hold, and back.
     */
    public static final class ObjectSerializer {
        private ObjectSerializer() {
        }

        /** The value's Java serialization as Base64 text; null for a null value. */
        public static String serialize(Serializable value) {
            if (value == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                }
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot serialize " + value.getClass().getName(), e);
            }
        }

        /** The value that serialize turned into text; null for null or text it did not make. */
        public static Object deserialize(String text) {
            if (text == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
                return null;
            }
        }
    }
}
