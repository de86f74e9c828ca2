/*
 * Fetches server preference lines when the activity is created and stores recognised keys through
 * AccountHelper, behind a loading dialog. onCreate picks the server URL, then starts a coroutine
 * that downloads and parses on the IO dispatcher and reports back on the main thread. Each line
 * must be three comma-separated fields; the second selects the setting and the third is its value.
 * After the fetch, the activity either finishes (when opened from the shop) or hands control on to
 * the OOBE flow.
 */
package com.lorvoro.app.oobe.o

import android.os.Bundle
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.safeLaunch
import androidx.lifecycle.lifecycleScope
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.lorvoro.app.AccountHelper
import com.lorvoro.app.LoadingDialog
import com.lorvoro.app.SettingsHelper
import com.lorvoro.app.oobe.OobeHelper
import com.lorvoro.lib.epdcommon.EpdUtils
import d2.UrlFactory
import ge.FontLoader
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oc.Dialogs

class OFetchPrefServlet : AppCompatActivity() {
    private var progressDialog: LoadingDialog? = null
    private var prefServerUrl: URL? = null
    /**
     * Read from the "extra_from_shop" extra; onFetchResult uses it to choose between finishing and
     * continuing the OOBE flow.
     */
    private var fromShop = false

    /**
     * Catches failures escaping the launched coroutine and still reports a result, so the flow
     * moves on; the dialog is then only dismissed by onDestroy.
     */
    private val exceptionHandler = CoroutineExceptionHandler { context, e ->
        Log.e(TAG, "getPrefServletExceptionHandler e : ${e.message}")
        onFetchResult(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FontLoader.g(this)

        if (OobeHelper.n(this)) {
            ActivityHelper.Y(this, 7)
        }

        if (EpdUtils.U()) {
            EpdUtils.r0(0, "?Oobe")
        }

        fromShop = intent.getBooleanExtra("extra_from_shop", false)

        // Backing out of the dialog is routed to the activity's own back handling.
        progressDialog = Dialogs.d(this) { onBackPressed() }
        progressDialog?.show()

        try {
            // A missing "env_config" setting yields null and falls through to the bncs URL; an
            // unknown name makes valueOf throw, and the catch below also falls back to bncs.
            prefServerUrl = SettingsHelper.d(this, "env_config")?.let { envName ->
                PrefServerEnvironment.valueOf(envName).getPrefServerUrl()
            }?.let(::URL)
                ?: URL(PrefServerEnvironment.bncs.getPrefServerUrl())
        } catch (e: Throwable) {
            Log.e(TAG, "prefServerURL e : ${e.message}")
            prefServerUrl = URL(PrefServerEnvironment.bncs.getPrefServerUrl())
        }
        Log.d(TAG, "Pref Server URL : $prefServerUrl")
        UrlFactory.a(this)

        fetchServerPrefs()
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        progressDialog = null
    }

    @WorkerThread
    private fun parseResponse(stream: InputStream): Boolean {
        val reader = BufferedReader(InputStreamReader(stream))
        runCatching {
            var line = reader.readLine()
            while (line != null) {
                Log.d(TAG, line)
                processLine(line)
                line = reader.readLine()
            }
        }.onFailure { e ->
            Log.e(TAG, "parseResponse e : ${e.message}")
            // This return leaves parseResponse itself, not just the lambda; settings from lines
            // read before the failure stay stored.
            return false
        }
        return true
    }

    @WorkerThread
    private fun processLine(line: String) {
        val split = line.split(",")
        // For example "a,AKAMAI_ENV,x" splits into three fields and is used, but a value
        // containing a comma gives four fields and the line is skipped. The first field is never
        // read.
        if (split.size != 3) return

        when (split[1]) {
            "AKAMAI_ENV" -> AccountHelper.H(this, split[2])
            "READOUTS_BASE_URL" -> AccountHelper.P(this, split[2])
            "READOUTS_CONTENT_URL" -> AccountHelper.Q(this, split[2])
            "READOUTS_IMAGE_URL" -> AccountHelper.R(this, split[2])
            "READOUTS_MANIFEST_URL" -> AccountHelper.S(this, split[2])
            "BNCLOUD_URL" -> AccountHelper.M(this, split[2])
            "BNCLOUD_INSTORE_URL" -> AccountHelper.L(this, split[2])
            "SHOP_BN_CLOUD_BASE_URL" -> AccountHelper.T(this, split[2])
        }
    }

    private fun onFetchResult(success: Boolean) {
        // The flag is only logged; the branch below runs the same way for success and failure.
        Log.e(TAG, "Fetch server preferences success : $success")
        if (fromShop) {
            finish()
        } else {
            OobeHelper.h().B(this)
        }
    }

    private fun fetchServerPrefs() {
        lifecycleScope.safeLaunch(exceptionHandler) {
            val result = withContext(Dispatchers.IO) {
                downloadPrefsFromUrl()
            }

            // Dialog and navigation calls run back on the main thread.
            withContext(Dispatchers.Main) {
                progressDialog?.dismiss()
                progressDialog = null
                onFetchResult(result)
            }
        }
    }

    @WorkerThread
    private fun downloadPrefsFromUrl(): Boolean {
        var stream: InputStream? = null
        var success = false
        try {
            prefServerUrl?.openConnection()?.also {
                // Connect timeout of 30000 ms, i.e. 30 seconds.
                it.connectTimeout = 30000
                val input: InputStream? = it.getInputStream()
                // Kept in the outer variable so the finally block closes the stream even if
                // parsing throws.
                stream = input
                if (input != null) {
                    success = parseResponse(input)
                }
            }
        } catch (e: Exception) {
            // Any exception here leaves success false.
            Log.e(TAG, "getPrefServlet e : ${e.message}")
        } finally {
            stream?.close()
        }
        return success
    }

    companion object {
        private const val TAG = "OFetchPrefServlet"
    }
}
