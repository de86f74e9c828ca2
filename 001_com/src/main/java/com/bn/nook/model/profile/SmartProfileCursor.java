/*
 * Exposes profile rows through the SmartCursor base: both constructors only forward to it, and the
 * base learns the column set from getColumnValues.
 */
package com.bn.nook.model.profile;

import android.database.Cursor;

import com.bn.nook.model.SmartCursor;

/**
 * Cursor wrapper for profile entries.
 */
public class SmartProfileCursor extends SmartCursor{

    public enum Columns {
        // Columns as they appear on the cursor
        _id,
        profileId,
        type,
        gender,
        firstName,
    	lastName,
        birthDate,
        avatarLocalUrl,
        avatarId,
        userid,
        luid,
    }

    public SmartProfileCursor(Cursor cursor, String[] prefixes) {
        super(cursor, prefixes);
    }

    public SmartProfileCursor(SmartProfileCursor cursor, int offset) {
        super(cursor, offset);
    }

    /**
     * Returns every Columns constant in declaration order, so reordering or inserting enum entries
     * changes the column set the base class works with.
     */
    @Override
    protected Enum[] getColumnValues() {
        return Columns.values();
    }
}
