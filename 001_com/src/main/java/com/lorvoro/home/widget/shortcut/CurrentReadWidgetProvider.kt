/*
 * Drives a home-screen widget that shows the profile's last-read title, either as an ebook card
 * with page and percent progress or as an audiobook card with chapter timing and playback
 * controls. Broadcasts reach onReceive, which routes them to updateWidget; updateWidget moves the
 * work onto the shared executor and blocks there on the suspend updateWidgetViews.
 * updateWidgetViews checks the account, looks up the last-read product and picks one of three
 * layouts. It then sets a whole-widget click that opens the book and pushes the RemoteViews to
 * AppWidgetManager.
 */
package com.lorvoro.home.widget.shortcut

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.IdRes
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import app.model.ProfileHelper
import com.bn.gpb.productinfo.v2.ProductInfo
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.ConfigFlags
import com.lorvoro.app.util.ChapterLocator
import com.lorvoro.usage.AnalyticsManager
import java.util.Locale
import kotlinx.coroutines.runBlocking
import com.lorvoro.app.lib.R

class CurrentReadWidgetProvider : NookShortcutWidgetProvider() {
    /**
     * Built on first use from the application context, not the widget's context. Each provider
     * instance keeps one loader for all of its cover requests.
     */
    private val imageLoader by lazy {
        createImageLoader()
    }

    companion object {
        private const val TAG = "CurrentReadWidgetProvider"

        private fun createImageLoader(): ImageLoader {
            val context = NookApplication.getContext()
            return ImageLoader.Builder(context).build()
        }

        /**
         * Puts the decoded cover into the ebook layout's cover view; called from the loadCover
         * callback while the views are still being built.
         */
        private fun setBookCover(
            remoteViews: RemoteViews,
            bitmap: Bitmap?,
        ) {
            remoteViews.setImageViewBitmap(
                R.id.cover,
                bitmap
            )
        }

        /**
         * Same as setBookCover, but for the audiobook layout, which uses the same cover view id.
         */
        private fun setAudiobookCover(
            remoteViews: RemoteViews,
            bitmap: Bitmap?,
        ) {
            remoteViews.setImageViewBitmap(
                R.id.cover,
                bitmap
            )
        }
    }

    /**
     * Times are whole seconds. An empty chapterName or a durationSeconds of 0 means the chapter
     * could not be resolved; callers then show a 0% bar and no remaining time.
     */
    class ProgressInfo(
        val chapterName: String,
        val durationSeconds: Int,
        val elapsedSeconds: Int,
    )

    /**
     * Used when there is no profile or no last-read product. The whole widget becomes a single tap
     * target, and appWidgetId is the request code, so each widget gets its own PendingIntent.
     */
    private fun buildEmptyViews(
        context: Context,
        accountState: ProfileHelper.AccountState?,
        appWidgetId: Int,
    ): RemoteViews {
        val packageName = context.packageName
        val remoteViews =
            RemoteViews(
                packageName,
                R.layout.appwidget_current_read_empty
            )
        val pendingIntentFlags = ActivityHelper.getPendingIntentFlags()
        /**
         * A null account state and a profile id of 0 are treated the same: both send the tap to
         * the OOBE flow instead of the shop.
         */
        if (accountState == null || accountState.getProfileId() == 0L) {
            Log.d(TAG, "No Profile")
            val intent = ConfigFlags.createOobeIntent()
            intent.`package` = context.packageName
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    pendingIntentFlags
                )
            remoteViews.setOnClickPendingIntent(
                R.id.layout_widget,
                pendingIntent
            )
        } else {
            // A signed-in profile with nothing to show is sent to the shop action instead.
            val intent = Intent("com.encore.intent.action.shop")
            intent.`package` = context.packageName
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    pendingIntentFlags
                )
            remoteViews.setOnClickPendingIntent(
                R.id.layout_widget,
                pendingIntent
            )
        }
        return remoteViews
    }

    /**
     * Extracts current chapter name, total duration, and elapsed time from Product data - no AudioEngine needed
     */
    private fun buildBookProgress(product: Product?): ProgressInfo {
        // With no product, it returns an empty, zero-length result so the audiobook layout can
        // still render.
        if (product == null) return ProgressInfo("", 0, 0)
        val coreContext = ReaderApplication.getCoreContext()
        val readingPoints = coreContext.getLastReadingPointStorage()
        // The last reading point is keyed by the product's EAN; ChapterLocator turns its local
        // reading point into a chapter index and elapsed seconds.
        val lastPosition = readingPoints.load(product.getEan(), "")
        val locator = ChapterLocator.locate(product, lastPosition?.getLocalReadingPoint())
        val chapterPos = locator.getChapterIndex()
        val chapters = product.getChapters()
        // The index is bounds-checked against the chapter list, so a missing list or an
        // out-of-range locator result does not throw. That case falls through to a result with no
        // name or duration.
        if (chapters != null && chapterPos >= 0 && chapterPos < chapters.size) {
            val chapter = chapters[chapterPos]
            return ProgressInfo(
                chapter.getChapterName(),
                (chapter.getDuration() / 1000).toInt(),
                locator.getElapsedSeconds()
            )
        }
        return ProgressInfo("", 0, locator.getElapsedSeconds())
    }

    /**
     * Extracts current chapter name, total duration, and elapsed time from AudioEngine singleton
     */
    private fun buildAudiobookProgress(product: Product?): ProgressInfo? {
        // Returns null when any engine, playback or chapter object is missing or the engine
        // throws; the caller then falls back to buildBookProgress.
        return try {
            val audioEngine = io.audioengine.mobile.AudioEngine.getInstance() ?: return null
            val playbackEngine = audioEngine.getPlaybackEngine() ?: return null
            val chapInfo = playbackEngine.getChapter() ?: return null

            // Find the matching chapter in the Product to get chapter name and duration
            val chapter = findChapter(
                product,
                chapInfo.getPart(),
                chapInfo.getChapter()
            ) ?: return ProgressInfo(
                chapInfo.friendlyName(),
                0,
                (playbackEngine.getPosition() / 1000).toInt()
            )
            ProgressInfo(
                chapter.getChapterName(),
                (chapter.getDuration() / 1000).toInt(),
                (playbackEngine.getPosition() / 1000).toInt()
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Hours appear only from 3600 seconds up. For example, 3725 gives "1:02:05", while 65 gives
     * "01:05" and 0 gives "00:00".
     */
    private fun formatTime(seconds: Int): String {
        return if (seconds >= 3600) {
            String.format(
                Locale.getDefault(),
                "%d:%02d:%02d",
                seconds / 3600,
                (seconds % 3600) / 60,
                seconds % 60
            )
        } else {
            String.format(
                Locale.getDefault(),
                "%02d:%02d",
                seconds / 60,
                seconds % 60
            )
        }
    }

    /**
     * The request's data is the product's cover URI, and the bitmap reaches onComplete only on
     * success. A drawable that is not a BitmapDrawable yields null, and errors leave the cover
     * view unchanged.
     */
    private suspend fun loadCover(
        context: Context,
        shortcutInfo: ShortcutInfo,
        onComplete: (Bitmap?) -> Unit,
    ) {
        val imageRequest =
            ImageRequest.Builder(context)
                .data(shortcutInfo.product?.getCoverImageUri())
                .target(
                    object : Target {
                        override fun onStart(placeholder: android.graphics.drawable.Drawable?) {
                        }

                        override fun onSuccess(result: android.graphics.drawable.Drawable) {
                            val bitmapDrawable = result as? android.graphics.drawable.BitmapDrawable
                            onComplete(bitmapDrawable?.bitmap)
                        }

                        override fun onError(error: android.graphics.drawable.Drawable?) {
                        }
                    }
                ).build()
        // execute suspends until the request finishes, so the callback has already set the cover
        // before the caller pushes the views.
        imageLoader.execute(imageRequest)
    }

    /**
     * Builds an explicit VIEW intent to ShortcutActivity that carries the EAN and shortcut type,
     * plus the file path as a Uri when one exists.
     */
    private fun setOpenBookClick(
        context: Context,
        remoteViews: RemoteViews,
        shortcutInfo: ShortcutInfo,
        @IdRes viewId: Int,
        requestCode: Int,
    ) {
        val intentCurrentRead = Intent()
        intentCurrentRead.component =
            ComponentName(
                context.packageName,
                "com.lorvoro.lib.library.ShortcutActivity"
            )
        intentCurrentRead.action = "android.intent.action.VIEW"
        intentCurrentRead.putExtra(
            "product_details_ean",
            shortcutInfo.product?.getEan()
        )
        intentCurrentRead.putExtra(
            "shortcut_type",
            shortcutInfo.type
        )
        val filePath =
            shortcutInfo.product
                ?.getFilePath()
        // The file-path extra is left out when the path is null or empty rather than sent as an
        // empty Uri.
        if (!filePath.isNullOrEmpty()) {
            intentCurrentRead.putExtra(
                "shortcut_file_path",
                Uri.parse(filePath)
            )
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and intent. Without it, a widget whose last-read book changed could keep
        // opening the old EAN.
        val pendingIntentFlags = ActivityHelper.getPendingIntentFlags() or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                requestCode,
                intentCurrentRead,
                pendingIntentFlags
            )
        remoteViews.setOnClickPendingIntent(
            viewId,
            pendingIntent
        )
    }

    private suspend fun buildBookViews(
        context: Context,
        shortcutInfo: ShortcutInfo,
    ): RemoteViews {
        val packageName = context.packageName
        val remoteViews =
            RemoteViews(
                packageName,
                R.layout.appwidget_current_read_book
            )

        // The cover goes in first; loadCover does not return until the request completes.
        loadCover(context, shortcutInfo) { bitmap ->
            setBookCover(remoteViews, bitmap)
        }
        remoteViews.setTextViewText(
            R.id.title,
            shortcutInfo.product
                ?.getTitle()
        )
        remoteViews.setTextViewText(
            R.id.subtitle,
            shortcutInfo.product
                ?.getAuthor()
        )
        // A missing product or reading progress shows as 0. The bar's maximum of 100 means the
        // value is read as a percentage.
        val value =
            shortcutInfo.product
                ?.getReadingProgress() ?: 0
        remoteViews.setProgressBar(
            R.id.progress,
            100,
            value,
            false
        )
        // Missing page numbers show as 0 of 0 rather than leaving the text unset.
        val progressPage =
            shortcutInfo.product
                ?.getPageNumber() ?: 0
        val progressTotal =
            shortcutInfo.product
                ?.getPageCount() ?: 0
        remoteViews.setTextViewText(
            R.id.progress_page,
            context.getString(
                R.string.appwidget_current_read_progress_page,
                progressPage,
                progressTotal
            )
        )
        remoteViews.setTextViewText(
            R.id.progress_percentage,
            context.getString(
                R.string.appwidget_current_read_progress_percentage,
                value
            )
        )
        return remoteViews
    }

    /**
     * Fills the audiobook layout. Live engine state is used only when the engine is on this same
     * audiobook; otherwise the saved reading point is shown and the transport controls are hidden.
     */
    private suspend fun buildAudiobookViews(
        context: Context,
        shortcutInfo: ShortcutInfo,
        appWidgetId: Int,
    ): RemoteViews {
        val packageName = context.packageName
        val remoteViews =
            RemoteViews(
                packageName,
                R.layout.appwidget_current_read_audiobook
            )

        loadCover(context, shortcutInfo) { bitmap ->
            setAudiobookCover(remoteViews, bitmap)
        }

        // Engine access is wrapped so that a missing or failing engine simply reads as not
        // playing.
        val playbackEngine =
            try {
                io.audioengine.mobile.AudioEngine
                    .getInstance()
                    ?.getPlaybackEngine()
            } catch (_: Exception) {
                null
            }
        val isPlaying = playbackEngine?.isPlaying() ?: false
        val isPaused = playbackEngine?.isPaused() ?: false
        val isBuffering = playbackEngine?.isBuffering() ?: false
        // Counts as this book only when the engine's content id matches the product's audiobook id
        // and the engine is playing, paused or buffering. A matching id with the engine stopped
        // still counts as not playing.
        val isPlayingThisBook =
            playbackEngine?.getContent()?.getId() == shortcutInfo.product?.getAudioBookId() && (isPlaying || isPaused || isBuffering)

        // Live progress is tried only for the current book; if it returns null, the saved reading
        // point is used instead.
        val progress =
            (if (isPlayingThisBook) buildAudiobookProgress(shortcutInfo.product) else null)
                ?: buildBookProgress(shortcutInfo.product)
        // In this layout the title line shows the chapter name and the subtitle shows the book
        // title.
        remoteViews.setTextViewText(
            R.id.title,
            progress.chapterName
        )
        remoteViews.setTextViewText(
            R.id.subtitle,
            shortcutInfo.product?.getTitle()
        )

        // The check on duration avoids dividing by zero. Otherwise it is integer percent; for
        // example, 90 of 360 seconds gives 25.
        val progressPercent = if (progress.durationSeconds == 0) {
            0
        } else {
            progress.elapsedSeconds * 100 / progress.durationSeconds
        }
        remoteViews.setProgressBar(
            R.id.progress,
            100,
            progressPercent,
            false
        )
        remoteViews.setTextViewText(
            R.id.progress_elapsed_time,
            formatTime(progress.elapsedSeconds)
        )
        // Remaining time is duration minus elapsed with a leading minus; for example, 360 and 90
        // give "-04:30".
        val remainingText = if (progress.durationSeconds == 0) {
            ""
        } else {
            "-${formatTime(progress.durationSeconds - progress.elapsedSeconds)}"
        }
        remoteViews.setTextViewText(
            R.id.progress_remaining_time,
            remainingText
        )

        // The broadcast PendingIntents below all use appWidgetId as the request code. They stay
        // distinct because their intent actions differ.
        val pendingFlags = ActivityHelper.getPendingIntentFlags()

        // Wire replay and forward broadcast intents
        val replayIntent = Intent("com.lorvoro.bnaudiobooksdk.replay")
        replayIntent.`package` = context.packageName
        val replayPending =
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                replayIntent,
                pendingFlags
            )
        remoteViews.setOnClickPendingIntent(
            R.id.rewind,
            replayPending
        )
        // Rewind and forward are shown only while this book is live in the engine.
        remoteViews.setViewVisibility(
            R.id.rewind,
            if (isPlayingThisBook) View.VISIBLE else View.GONE
        )
        // The middle button has three states: paused shows play and resumes, playing or buffering
        // shows pause and pauses, and not live shows play and opens the book.
        if (isPlayingThisBook) {
            if (isPaused) {
                // When paused, show resume play icon and when clicked, resume the playback.
                val resumeIntent = Intent("com.lorvoro.bnaudiobooksdk.resume")
                resumeIntent.`package` = context.packageName
                val resumePending =
                    PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        resumeIntent,
                        pendingFlags
                    )
                remoteViews.setImageViewResource(
                    R.id.pause,
                    R.drawable.ic_play
                )
                remoteViews.setOnClickPendingIntent(
                    R.id.pause,
                    resumePending
                )
            } else {
                // When playing or buffering, show pause icon and when clicked, pause the playback.
                val pauseIntent = Intent("com.lorvoro.bnaudiobooksdk.pause")
                pauseIntent.`package` = context.packageName
                val pausePending =
                    PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        pauseIntent,
                        pendingFlags
                    )
                remoteViews.setImageViewResource(
                    R.id.pause,
                    R.drawable.appwidget_current_read_pause
                )
                remoteViews.setOnClickPendingIntent(
                    R.id.pause,
                    pausePending
                )
            }
        } else {
            remoteViews.setImageViewResource(
                R.id.pause,
                R.drawable.ic_play
            )
            // Nothing is playing for this book, so the play button opens it through
            // ShortcutActivity. It uses the same request code and intent as the whole-widget
            // click, which resolves to the same PendingIntent.
            setOpenBookClick(
                context,
                remoteViews,
                shortcutInfo,
                R.id.pause,
                appWidgetId
            )
        }
        val skipIntent = Intent("com.lorvoro.bnaudiobooksdk.skip")
        skipIntent.`package` = context.packageName
        val skipPending =
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                skipIntent,
                pendingFlags
            )
        remoteViews.setOnClickPendingIntent(
            R.id.forward,
            skipPending
        )
        remoteViews.setViewVisibility(
            R.id.forward,
            if (isPlayingThisBook) View.VISIBLE else View.GONE
        )
        return remoteViews
    }

    /**
     * Returns only the ids bound to this provider's own component, so other widget providers in
     * the package are not counted.
     */
    private fun getWidgetIds(
        context: Context,
        appWidgetManager: AppWidgetManager,
    ): IntArray {
        val componentName =
            ComponentName(
                context.packageName,
                CurrentReadWidgetProvider::class.java.name
            )
        return appWidgetManager.getAppWidgetIds(componentName)
    }

    /**
     * A linear scan that returns the first chapter whose part and chapter numbers both match. It
     * returns null when the product, its chapter list or a match is missing.
     */
    private fun findChapter(
        product: Product?,
        part: Int,
        chapterNumber: Int,
    ): ProductInfo.Chapterv1? {
        if (product == null) return null
        val chapters = product.getChapters() ?: return null
        for (chapter in chapters) {
            if (chapter.getPartNumber() == part && chapter.getChapterNumber() == chapterNumber) {
                return chapter
            }
        }
        return null
    }

    private suspend fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        action: String?,
    ) {
        Log.d(
            TAG,
            "updateAppWidget appWidgetId=$appWidgetId ean=$action"
        )
        // Reads the account state through the content resolver; a missing state counts as profile
        // 0 and gets the empty layout.
        val accountState = ProfileHelper.getAccountState(context.contentResolver)
        val profileId = accountState?.getProfileId() ?: 0L
        if (profileId == 0L) {
            appWidgetManager.updateAppWidget(
                appWidgetId,
                buildEmptyViews(
                    context,
                    accountState,
                    appWidgetId
                )
            )
            return
        }
        val shortcutInfoCurrentRead =
            getCurrentReadInfo(
                context,
                profileId
            )
        // No last-read product, or a failed lookup, also gives the empty layout, which then links
        // to the shop.
        if (shortcutInfoCurrentRead == null) {
            appWidgetManager.updateAppWidget(
                appWidgetId,
                buildEmptyViews(
                    context,
                    accountState,
                    appWidgetId
                )
            )
            return
        }
        // isAudiobook on the product picks between the two layouts. Both builders suspend while
        // the cover loads.
        val remoteViews =
            if (shortcutInfoCurrentRead.product.isAudiobook()) {
                buildAudiobookViews(
                    context,
                    shortcutInfoCurrentRead,
                    appWidgetId
                )
            } else {
                buildBookViews(context, shortcutInfoCurrentRead)
            }
        // Set after either builder, so a tap on the widget body always opens the current title. In
        // the audiobook layout the control buttons keep their own click targets.
        setOpenBookClick(
            context,
            remoteViews,
            shortcutInfoCurrentRead,
            R.id.layout_widget,
            appWidgetId
        )
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    private fun getCurrentReadInfo(
        context: Context,
        profileId: Long,
    ): ShortcutInfo? {
        // Wraps the last-read product for this profile with the CURRENT_READ type. No product and
        // any exception both come back as null; the exception is only logged.
        var currentReadInfo: ShortcutInfo?
        try {
            val dataSource = getDataSource(context)
            Products.getLastReadProduct(dataSource, profileId)?.let { product ->
                currentReadInfo =
                    ShortcutInfo(
                        product,
                        "CURRENT_READ"
                    )
                return currentReadInfo
            } ?: run {
                Log.d(
                    TAG,
                    "getCurrentReadProductInfo: No last read product"
                )
            }
            return null
        } catch (e: Exception) {
            Log.d(
                TAG,
                "getCurrentReadProductInfo: $e"
            )
            return null
        }
    }

    override fun updateWidget(
       context: Context?,
       appWidgetManager: AppWidgetManager?,
       appWidgetId: Int,
       action: String?,
    ) {
        // Null context or manager is ignored without updating anything.
        if (context == null) return
        if (appWidgetManager == null) return

        // The widget is built off the receiver's thread. runBlocking lets the suspend building and
        // cover loading run to completion on the executor thread before it moves to the next task.
        com.lorvoro.home.widget.shortcut.NookShortcutWidgetProvider
            .getExecutor()
            .execute {
                runBlocking { updateWidgetViews(context, appWidgetManager, appWidgetId, action) }
            }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(
            context,
            appWidgetManager,
            appWidgetId,
            newOptions
        )
        // Reports the new size options under the CURRENT_READ widget type after the base handling.
        AnalyticsManager.reportWidgetResized(
            "CURRENT_READ",
            newOptions
        )
    }

    override fun onDisabled(context: Context?) {
        Log.d(
            TAG,
            "onDisabled"
        )
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context?) {
        Log.d(
            TAG,
            "onEnabled"
        )
        super.onEnabled(context)
    }

    /**
     * super.onReceive is not called, so each action is routed here by hand and unknown actions are
     * only logged. The enable and disable analytics run before the widget-id check, so they are
     * recorded even when no widget remains.
     */
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        if (context == null) return
        val action = intent?.action
        if (action == "android.appwidget.action.APPWIDGET_ENABLED") {
            Log.d(
                TAG,
                "Get ENABLE intent"
            )
            AnalyticsManager.reportWidgetModified(
                "CURRENT_READ",
                "ADD"
            )
        } else if (action == "android.appwidget.action.APPWIDGET_DISABLED") {
            Log.d(
                TAG,
                "Get DISABLE intent"
            )
            AnalyticsManager.reportWidgetModified(
                "CURRENT_READ",
                "REMOVE"
            )
        }
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = getWidgetIds(context, appWidgetManager)
        // With no widgets of this provider, nothing is initialised or updated. This is the case
        // after APPWIDGET_DISABLED.
        if (widgetIds.isEmpty()) return
        // initialize runs before any update path below that uses it.
        initialize(context)
        if (action == "com.lorvoro.home.widget.shortcut.ACTION_UPDATE") {
            // Updates only the widget named in the appwidgetId extra, which defaults to 0 when the
            // intent or extra is missing.
            val appWidgetId = intent?.getIntExtra("appwidgetId", 0) ?: 0
            updateWidget(
                context,
                appWidgetManager,
                appWidgetId,
                "LASTREAD:"
            )
            return
        }
        // Refresh, database change and the system update broadcast all redraw every widget of this
        // provider.
        if (action == "com.lorvoro.home.widget.ACTION_REFRESH" ||
            action == "com.lorvoro.home.widget.ACTION_DATABASE_CHANGE" ||
            action == "android.appwidget.action.APPWIDGET_UPDATE"
        ) {
            for (widget in widgetIds) {
                updateWidget(
                    context,
                    appWidgetManager,
                    widget,
                    "LASTREAD:"
                )
            }
            return
        }
        // Options changes are passed on by hand, since the base dispatch is skipped. A missing id
        // or intent becomes INVALID_APPWIDGET_ID.
        if (action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            onAppWidgetOptionsChanged(
                context,
                appWidgetManager,
                intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                    ?: AppWidgetManager.INVALID_APPWIDGET_ID,
                intent?.getBundleExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS)
            )
            return
        }
        // A vendor-specific resize broadcast, handed with its intent to handleResize.
        if (action == "com.sec.android.widgetapp.APPWIDGET_RESIZE") {
            handleResize(
                context,
                intent
            )
            return
        }
        // APPWIDGET_ENABLED also reaches this log, after its analytics call, because no branch
        // above returns for it.
        Log.d(
            TAG,
            "onReceive $action not handled"
        )
    }

    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray,
    ) {
        // Each id is queued on the executor through updateWidget, so the widgets refresh one after
        // another off the calling thread.
        for (id in appWidgetIds) {
            updateWidget(
                context,
                appWidgetManager,
                id,
                "LASTREAD:"
            )
        }
    }
}
