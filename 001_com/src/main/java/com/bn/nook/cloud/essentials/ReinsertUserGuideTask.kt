/*
 * Runs off the main thread, waits one second, then rebroadcasts a guide-download-completed intent
 * for each file in the essentials directory, each intent carrying that file's absolute path.
 */
package com.bn.nook.cloud.essentials

import android.content.Intent
import android.os.AsyncTask
import com.bn.nook.app.NookApplication
import com.bn.os.Environment
import com.lorvoro.util.AndroidUtils
import java.io.File

class ReinsertUserGuideTask: AsyncTask<Void?, Void?, Void?>() {
    override fun doInBackground(vararg params: Void?): Void? {
        Thread.sleep(1000)
        val guideDir = File(NookApplication.getMainFilePath() + Environment.DIRECTORY_ESSENTIALS)
        val files = guideDir.listFiles()
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // sent.
        if (files != null) {
            for (file in files) {
                AndroidUtils.sendBroadcastForO(NookApplication.getContext(), Intent("com.bn.nook.intent.GUIDE_DOWNLOAD_COMPLETED").apply {
                    putExtra("com.bn.nook.intent.FILE_PATH", file.absolutePath)
                })
            }
        }
        return null
    }
}
