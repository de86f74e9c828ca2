/*
 * Loads a book on a single background thread from the ean and path passed in the launching intent,
 * then opens the R2 ReaderActivity, the legacy reader for restricted publications, or simply
 * finishes on failure. A runnable posted to the main-looper handler shows a "keep waiting" dialog
 * if loading is still running after 15 seconds, and every exit path of openBook removes it. The
 * dialog's callbacks re-arm that timer, send a bug report with wait diagnostics, or remove the
 * book from the device and close. onDestroy removes the timer, cancels the load job and closes the
 * single-thread dispatcher.
 */
package com.bn.nook.r2reader

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.reader.BookSession
import com.lorvoro.app.lib.R.layout as LayoutRes2
import com.lorvoro.app.lib.R.string as ReaderStrings
import app.reader.ui.ActionMenuUtils
import util.CacheResult
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.util.AppSettingsUtils
import com.bn.nook.util.Callbacks
import com.bn.nook.util.CrashTracker
import com.bn.nook.util.ErrorInfo
import com.bn.nook.util.ErrorReporter
import com.bn.nook.util.ReaderUtils
import com.lorvoro.app.CustomDialogFragment
import com.lorvoro.usage.AnalyticsManager
import dialogs.WaitingDialogFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject
import publication.Locator
import java.util.Date
import java.util.concurrent.Executors

class ReaderLauncherActivity : AppCompatActivity() {

    /**
     * openBook runs on this one-thread executor, so loading stays off the main thread; it is
     * closed in onDestroy.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher)
    private var launchJob: Job? = null
    private var product: Product? = null
    /**
     * Created lazily on the main looper, so waitRunnable and the waiting dialog it opens run on
     * the main thread.
     */
    private val handler by lazy { Handler(mainLooper) }
    /**
     * Stays 0 until a load actually starts; buildWaitDiagnostics then reports 0 seconds.
     */
    private var openStartTime = 0L // Epoch time in ms
    private var waitCount = 0     // Number of times user clicked "Keep Waiting".
    private var waitingDialog: Dialog? = null
    /**
     * Set only after a bug report is sent from the waiting dialog; the next onPause then finishes
     * the activity.
     */
    private var finishOnPause = false
    /**
     * Built on first access with the product value at that moment. The first access comes from the
     * 15-second timer, by which time onCreate has already assigned product.
     */
    private val viewModel by lazy { ErrorReporter(this, product) }
    private val waitRunnable = Runnable { showWaitingDialog() }
    private val waitingDialogListener = object : Callbacks {
        // Reuses the first recorded error, normally the #1020 entry added by showWaitingDialog. It
        // refreshes its details with current diagnostics, makes it the only error and sends the
        // report. The book is removed from the device only when that error is fatal.
        override fun onFinished() {
            val errorInfo = viewModel.firstError
            val feedbackData = AnalyticsManager.getSendFeedbackData()
            feedbackData.mEAN = product?.ean

            errorInfo.errorDetails = buildWaitDiagnostics()
            viewModel.clearErrors()
            viewModel.addError(errorInfo)
            viewModel.sendBugReport(buildFeedbackText(errorInfo.errorCode))
            if (errorInfo.isFatal) {
                product?.let { Products.removeFromDevice(this@ReaderLauncherActivity, it) }
            }
            finishOnPause = true
        }

        // The book is removed from the device whatever the result; the activity finishes only when
        // result is true.
        override fun onResult(result: Boolean) {
            product?.let { Products.removeFromDevice(this@ReaderLauncherActivity, it) }
            if (result) {
                finish()
            }
        }

        // "Keep Waiting": counts the press and re-arms the 15-second timer so the dialog can
        // appear again.
        override fun onCancel() {
            waitCount += 1
            handler.postDelayed(waitRunnable, 15000)
        }

        override fun onRetry() {

        }

        // The pending timer is removed first so the dialog cannot be re-shown while the activity
        // finishes.
        override fun onDismiss() {
            handler.removeCallbacks(waitRunnable)
            finish()
        }
    }

    companion object

    /**
     * Builds the feedback subject from the settings prefix plus either the generic bugs text or a
     * summary parsed from the error code.
     */
    private fun buildFeedbackText(errorCode: String?): String {
        val builder = StringBuilder(AppSettingsUtils.getFeedbackSubject(this))
        // Only codes starting with "com.bn." and containing ".ErrorDomain #" are parsed, which
        // ensures tokens[2] and a '#' exist. For "com.bn.CommonReader.ErrorDomain #1020",
        // tokens[2] is "CommonReader" and the substring from '#' is "#1020", giving "<title>:
        // CommonReader #1020 [ean]".
        if (errorCode == null || !errorCode.startsWith("com.bn.") || !errorCode.contains(".ErrorDomain #")) {
            builder.append(getString(ReaderStrings.nook_app_feedback_bugs))
        } else {
            val tokens = errorCode.split(Regex("\\."))
            builder.append(getString(ReaderStrings.title_e_generic)).append(": ")
            val exceptionName = tokens[2] // example "CommonReader"
            val exceptionNumber = errorCode.substring(errorCode.indexOf("#", 0))
            builder.append("$exceptionName $exceptionNumber")
            product?.let {
                // Sideloaded books are tagged "sideloaded" instead of their EAN.
                val tag = if (it.isSideloaded) "sideloaded" else "${it.ean}"
                builder.append(" [$tag]")
            }
        }
        return builder.toString()
    }

    /**
     * Description of this book open "wait", based on time the user waits (before either the book
     * finishes opening, or the "book is taking too long" dialog is clicked OK) and
     * how many times dialog prompted the user to keep waiting.
     */
    private fun buildWaitDiagnostics(): String {
        val waitEndTime = System.currentTimeMillis()  // Curr time in ms
        // Integer division truncates; a start at 10000 ms and an end at 47500 ms give 37 seconds.
        val waitDurationSeconds =
            if (openStartTime > 0) (waitEndTime - openStartTime) / 1000 else 0
        val keepWaitCount = waitCount

        // trimMargin strips everything up to each '|'. "Ingestion Ticket" is 1 once the user has
        // pressed Keep Waiting at least once.
        return """
            |"Book Open Wait Time" = ${waitDurationSeconds} seconds;
            | "Ingestion Ticket" = ${if (keepWaitCount > 0) 1 else 0}; 
            | "Keep Waiting Button Hit Count" = ${keepWaitCount}; 
            | "time" = ${Date(System.currentTimeMillis())}
        """.trimMargin()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes2.activity_reader_launcher)
        val ean = intent.getStringExtra("ean")
        val path = intent.getStringExtra("path")
        val bookLocationVersion = intent.getIntExtra("book_dna", 0)
        val fileVersion = intent.getIntExtra("file_version", 0)
        val productBytes = intent.getByteArrayExtra("marshalledParcelableProduct")
        val startLoc = intent.getStringExtra("goto_location")
        val pageNumber = intent.getIntExtra("goto_page", -1)
        // product stays null when no bytes were passed or the factory result is not a Product.
        product = productBytes?.let { ReaderApplication.getCoreContext().productFactory.createFromMarshalledBytes(it) } as? Product
        // Both ean and path are required; without either, nothing is scheduled and the activity
        // finishes at once.
        if (!ean.isNullOrEmpty() && !path.isNullOrEmpty()) {
            openStartTime = System.currentTimeMillis()   // Epoch time in ms
            // The timer is armed before the load starts, so a load still running after 15 seconds
            // brings up the waiting dialog.
            handler.postDelayed(waitRunnable, 15000)
            launchJob = scope.launch {
                openBook(ean, path, bookLocationVersion, fileVersion, product, startLoc, pageNumber)
            }
        } else {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if (finishOnPause) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pending timer is removed so it cannot fire after destroy. An unfinished load is
        // cancelled, and closing the dispatcher shuts down its executor thread.
        handler.removeCallbacks(waitRunnable)
        launchJob?.let {
            if (!it.isCompleted) {
                it.cancel()
            }
        }
        dispatcher.close()
    }

    @WorkerThread
    private suspend fun openBook(
        ean: String,
        path: String,
        bookLocationVersion: Int,
        fileVersion: Int,
        product: Product?,
        startLoc: String?,
        pageNumber: Int
    ) {
        // A null resolver means the package at path could not be parsed. An error dialog is shown
        // instead, and dismissing it finishes the activity.
        val resolver = SpineLocatorResolver.parse2(path)
        if (resolver == null) {
            Log.d("ReaderLauncherActivity", "Failed to open opf in $path")
            handler.removeCallbacks(waitRunnable)
            CustomDialogFragment.showFunctionDialog(supportFragmentManager, "error") {
                createErrorDialog(it)
            }.setOnDismissListener { onErrorDialogDismissed(it) }
            return
        }
        // The loaded record holds both the local and the synced last reading point for this ean
        // and path.
        val lrp = ReaderApplication.getCoreContext().lastReadingPointStorage.load(ean, path)
        Log.d("ReaderLauncherActivity", "load ean=$ean, local lrp=${lrp.localReadingPoint}, synced lrp=${lrp.syncedReadingPoint}")
        val syncedLocation = resolver.locatorFromBookmark(lrp.syncedReadingPoint, null)
        Log.d("ReaderLauncherActivity", "load startLoc = $startLoc, pageNumber = $pageNumber")
        // Precedence: an explicit startLoc (a JSON locator, or a bookmark resolved with
        // pageNumber), else the local reading point, else the synced location. The result may be
        // null.
        val startLocation = if (startLoc != null) {
            // the start location is either a serialized locator or a bookmark
            if (ActionMenuUtils.isJsonObject(startLoc)) {
                Locator.fromJSON(JSONObject(startLoc))
            } else {
                resolver.locatorFromBookmark(startLoc, pageNumber)
            }
        } else {
            // request r2 to open the resource bundle from previous known location if a book is reopened
            // Warning: resolve null if it is first time for r2 opening this book
            resolver.locatorFromBookmark(lrp.localReadingPoint, null) ?: syncedLocation
        }

        val readerRepository = (NookApplication.getApplication() as NookApplication).readerRepository
        val result = readerRepository.loadBook(ean, path, bookLocationVersion, fileVersion, product, resolver, this, startLocation, syncedLocation)
        when (result) {
            is CacheResult.Success -> {
                handler.removeCallbacks(waitRunnable)
                Log.d("ReaderLauncherActivity", "$ean is successfully opened in R2 streamer")
                val navigator = readerRepository.getCachedNavigator(ean) as? BookSession
                val publication = navigator?.publication
                // A restricted publication is handed to the legacy reader. The return leaves
                // openBook entirely, so the R2 reader is never started.
                publication?.takeIf { it.isRestricted }
                        ?.let {
                            Log.d("ReaderLauncherActivity", "Failed to decrypt $ean ($path) in R2")
                            handler.removeCallbacks(waitRunnable)
                            openInLegacyReader()
                            return
                        }

                // The R2 ReaderActivity is addressed by class name in the reader package and
                // receives only the bookId; it finds the loaded navigator by that ean.
                val intent = Intent()
                intent.setClassName(ReaderUtils.readerPackageName, "com.bn.nook.r2reader.ReaderActivity")
                intent.putExtra("bookId", ean)
                startActivity(intent)
                finish()
            }
            is CacheResult.Failure -> {
                handler.removeCallbacks(waitRunnable)
                Log.d("ReaderLauncherActivity", "Failed to open $ean in R2 streamer: ${result.exception.message}")
                finish()
            }
        }
    }

    /**
     * A plain message dialog with no buttons; dismissing it triggers onErrorDialogDismissed, which
     * finishes the activity.
     */
    private fun createErrorDialog(fragment: CustomDialogFragment): Dialog =
            AlertDialog.Builder(this)
                    .setMessage(ReaderStrings.error_cannot_open_book)
                    .create()


    private fun onErrorDialogDismissed(di: DialogInterface) {
        finish()
    }

    private fun openInLegacyReader() {
        // Reuses the original launching intent with all its extras, only retargeted to the legacy
        // ReaderActivity class.
        val intent = getIntent()
        intent.setClassName(ReaderUtils.readerPackageName, "com.bn.nook.reader.activities.ReaderActivity")
        startActivity(intent)
        finish()
    }


    private fun showWaitingDialog() {

        // Returns early while the dialog is visible, so a timer firing then neither reports again
        // nor re-shows.
        waitingDialog?.let {
            if (it.isShowing)
                return
        }

        // Each time the dialog comes up, a fresh #1020 error with current diagnostics replaces any
        // earlier errors and is reported. onFinished later reads it back as firstError.
        val waitingDialogError = ErrorInfo()
        waitingDialogError.errorCode = "com.bn.CommonReader.ErrorDomain #1020"
        waitingDialogError.errorDescription = getString(ReaderStrings.keep_waiting_dialog_title)
        waitingDialogError.errorDetails = buildWaitDiagnostics()
        viewModel.clearErrors()
        viewModel.addError(waitingDialogError)
        viewModel.report()

        // The dialog is created once and then reused, so its listener keeps the same waitCount
        // state.
        if (waitingDialog == null) {
            waitingDialog = WaitingDialogFactory.create(this, waitingDialogListener)
        }

        // The dialog is not shown while the activity is finishing, and any exception thrown by
        // show is ignored.
        try {
            if (!this.isFinishing) {
                CrashTracker.leaveBreadcrumb("Reader showWaitingDialog")
                waitingDialog?.show()
            }
        } catch (ignored: Exception) {
        }

        // Content-consumed analytics are tagged with the same #1020 code whenever this method gets
        // past the early return.
        val ReaderAnalyticsData = AnalyticsManager.getInstance().contentConsumedData
        ReaderAnalyticsData.mErrorCode = "com.bn.CommonReader.ErrorDomain #1020"
    }
}
