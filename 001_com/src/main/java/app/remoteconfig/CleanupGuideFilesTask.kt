/*
 * Background task that waits one second, then broadcasts a guide-download-completed intent for
 * each entry in the guides directory under the main file path.
 */
package app.remoteconfig

import android.content.Intent
import android.os.AsyncTask
import com.bn.nook.app.NookApplication
import com.bn.nook.util.ActivityHelper
import constants.UniqueIdGenerator
import java.io.File

@Suppress("DEPRECATION")
class CleanupGuideFilesTask : AsyncTask<Void, Void, Void>() {

    private fun sendFileRefreshedBroadcast(path: String) {
        val intent = Intent("com.bn.nook.intent.GUIDE_DOWNLOAD_COMPLETED")
        intent.putExtra("com.bn.nook.intent.FILE_PATH", path)
        val ctx = NookApplication.getContext()
        ActivityHelper.sendBroadcast(ctx, intent)
    }

    override fun doInBackground(vararg v: Void): Void? {
        // After a short delay, announce every guide file as downloaded.
        Thread.sleep(1000)

        val path = "${NookApplication.getMainFilePath()}${UniqueIdGenerator.guidesPath}"
        // listFiles gives null when the directory is absent or unreadable, so then nothing is
        // broadcast; subdirectories are announced just like files.
        File(path).listFiles()?.forEach { subFile ->
            sendFileRefreshedBroadcast(subFile.absolutePath)
        }
        return null
    }
}
