/*
 * Reads and writes small UI flags in two private SharedPreferences files through the
 * application-wide context: favourite-category booleans in one, tutorial booleans and integers in
 * the other. Callers supply every key. Getters return the caller's default when a key is missing.
 * Setters use apply, so later reads in the same process see the new value at once while the disk
 * write happens in the background.
 */
package com.bn.nook.util

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.internal.StabilityInferred
import com.bn.nook.app.NookApplication

@StabilityInferred(parameters = 1)
abstract class UiPreferences {
    companion object {
        @JvmStatic
        fun getFavoriteFlag(key: String, defaultValue: Boolean): Boolean {
            // The file is looked up on each call, so no state is held in this class.
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("favorite_category_preference", Context.MODE_PRIVATE)
            return preferences.getBoolean(key, defaultValue)
        }

        @JvmStatic
        fun setFavoriteFlag(key: String, isFavorite: Boolean) {
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("favorite_category_preference", Context.MODE_PRIVATE)
            preferences.edit().putBoolean(key, isFavorite).apply()
        }

        @JvmStatic
        fun getTutorialFlag(key: String, defaultValue: Boolean): Boolean {
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("tutorial_preference", Context.MODE_PRIVATE)
            return preferences.getBoolean(key, defaultValue)
        }

        /**
         * Tutorial booleans and integers share one key space, so reading an int key that holds a
         * boolean throws ClassCastException instead of returning the default.
         */
        @JvmStatic
        fun getTutorialInt(key: String, defaultValue: Int): Int {
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("tutorial_preference", Context.MODE_PRIVATE)
            return preferences.getInt(key, defaultValue)
        }

        @JvmStatic
        fun setTutorialFlag(key: String, shown: Boolean) {
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("tutorial_preference", Context.MODE_PRIVATE)
            preferences.edit().putBoolean(key, shown).apply()
        }

        @JvmStatic
        fun removeTutorialFlag(key: String) {
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("tutorial_preference", Context.MODE_PRIVATE)
            // After removal, the next getTutorialFlag or getTutorialInt for this key returns its
            // default again.
            preferences.edit().remove(key).apply()
        }

        @JvmStatic
        fun setTutorialInt(key: String, number: Int) {
            val preferences: SharedPreferences =
                NookApplication.getContext().getSharedPreferences("tutorial_preference", Context.MODE_PRIVATE)
            preferences.edit().putInt(key, number).apply()
        }
    }
}
