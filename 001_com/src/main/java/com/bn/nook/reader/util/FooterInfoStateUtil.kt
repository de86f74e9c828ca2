/*
 * Holds one footer info state integer in memory and persists it under the "footer_info" shared
 * preferences. loadFooterInfoState copies the stored value into memory and falls back to 0 when
 * none is stored. updateFooterInfoState sets the value and writes it back. getFooterInfoState
 * returns only the in-memory copy, which stays 0 until a load or an update.
 */
package com.bn.nook.reader.util

import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log

abstract class FooterInfoStateUtil {


    companion object FooterInfoStateHelper {
        private var footerInfoState: Int = 0

        @JvmStatic
        fun getFooterInfoState(): Int {
            return readState()
        }

        fun readState(): Int {
            return footerInfoState
        }

        @JvmStatic
        fun loadFooterInfoState() {
            val sharedPreferences =
                NookApplication.getContext().getSharedPreferences("footer_info", 0)
            applyState(sharedPreferences.getInt("footer_info_state", 0))
            Log.d("FooterInfoStateUtil", "loadCurrentState sFooterInfoState = " + readState())
        }

        @JvmStatic
        fun saveState() {
            val edit = NookApplication.getContext().getSharedPreferences("footer_info", 0).edit()
            edit.putInt("footer_info_state", readState())
            // apply writes asynchronously, so the method returns before the value reaches storage.
            edit.apply()
            Log.d("FooterInfoStateUtil", "saveCurrentState sFooterInfoState = " + readState())
        }

        @JvmStatic
        fun updateFooterInfoState(state: Int) {
            applyState(state)
            saveState()
        }

        fun applyState(sfooterinfostate: Int) {
            footerInfoState = sfooterinfostate
        }
    }

}
