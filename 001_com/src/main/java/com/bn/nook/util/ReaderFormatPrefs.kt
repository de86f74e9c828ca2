/*
 * Stores and reads reader-format toggles as booleans in the private "r2_reader_preference"
 * SharedPreferences file, one key per format. Each setter writes its key through the core-ktx edit
 * block, which applies the change asynchronously, and does nothing when the context is null. Each
 * getter returns false when the context is null or the key is unset. The two plain EPUB getters
 * are not pure reads: when none of the Nook-fixed, PDF, DRP, none or all toggles is on, they write
 * their own key as true before returning, so the first query on a fresh install enables that
 * format.
 */
package com.bn.nook.util

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.edit

@StabilityInferred(parameters = 1)
abstract class ReaderFormatPrefs {
    companion object {
        @JvmStatic
        fun setDrpEnabled(context: Context?, isChecked: Boolean) {
            // A null context skips the write entirely, so nothing is stored and no error is
            // raised.
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("drp", isChecked)
                    }
                }
            }
        }

        /**
         * The "all" and "none" keys are independent booleans; setting either one leaves the
         * per-format keys as they were.
         */
        @JvmStatic
        fun setAllEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("all", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun setEpub3FixedEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("epub3_fixed", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun setEpub3FixedNookEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("epub3_fixed_nook", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun setNoneEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("none", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun setPdfEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("pdf", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun setEpubReflowableEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("epub_reflowable", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun setEpubReflowableNookEnabled(context: Context?, isChecked: Boolean) {
            context?.let {
                it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)?.apply {
                    edit {
                        putBoolean("epub_reflowable_nook", isChecked)
                    }
                }
            }
        }

        @JvmStatic
        fun isDrpEnabled(context: Context?): Boolean {
            // The let block yields null for a null context, and the elvis turns that into false,
            // so an unset key and a missing context read the same.
            return context?.let {
                val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                pref?.getBoolean("drp", false)
            } ?: false
        }

        @JvmStatic
        fun isAllEnabled(context: Context?): Boolean {
            return context?.let {
                val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                pref?.getBoolean("all", false)
            } ?: false
        }

        @JvmStatic
        fun isEpub3FixedEnabled(context: Context?): Boolean {
            // With none of the other formats selected, this one is turned on as the default.
            if (!isEpub3FixedNookEnabled(context)
                && !isPdfEnabled(context)
                && !isDrpEnabled(context)
                && !isNoneEnabled(context)
                && !isAllEnabled(context)
            ) {
                // The stored epub3_fixed value is not consulted here, so a key saved as false is
                // forced back to true while all five checks are off. With a null context every
                // check reads false, the write is skipped, and true is still returned.
                setEpub3FixedEnabled(context, true)
                return true
            } else {
                // Once any of the five toggles is on, the stored value is returned as is,
                // defaulting to false.
                return context?.let {
                    val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                    pref?.getBoolean("epub3_fixed", false)
                } ?: false
            }
        }

        @JvmStatic
        fun isEpub3FixedNookEnabled(context: Context?): Boolean {
            return context?.let {
                val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                pref?.getBoolean("epub3_fixed_nook", false)
            } ?: false
        }

        @JvmStatic
        fun isNoneEnabled(context: Context?): Boolean {
            return context?.let {
                val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                pref?.getBoolean("none", false)
            } ?: false
        }

        @JvmStatic
        fun isPdfEnabled(context: Context?): Boolean {
            return context?.let {
                val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                pref?.getBoolean("pdf", false)
            } ?: false
        }

        @JvmStatic
        fun isEpubReflowableEnabled(context: Context?): Boolean {
            // With none of the other formats selected, this one is turned on as the default.
            if (!isEpub3FixedNookEnabled(context)
                && !isPdfEnabled(context)
                && !isDrpEnabled(context)
                && !isNoneEnabled(context)
                && !isAllEnabled(context)
            ) {
                // Both plain EPUB getters test the same five keys, so with all of them off,
                // calling both stores true for epub3_fixed and epub_reflowable alike. The
                // reflowable Nook key is not among the checks, so turning on only that key still
                // takes this branch.
                setEpubReflowableEnabled(context, true)
                return true
            } else {
                // Reached only when one of the five toggles is on; the stored reflowable value is
                // returned, defaulting to false.
                return context?.let {
                    val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                    pref?.getBoolean("epub_reflowable", false)
                } ?: false
            }
        }

        @JvmStatic
        fun isEpubReflowableNookEnabled(context: Context?): Boolean {
            return context?.let {
                val pref = it.getSharedPreferences("r2_reader_preference", Context.MODE_PRIVATE)
                pref?.getBoolean("epub_reflowable_nook", false)
            } ?: false
        }
    }
}
