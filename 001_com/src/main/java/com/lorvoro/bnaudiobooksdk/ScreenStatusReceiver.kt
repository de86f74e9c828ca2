/*
 * Relaunches the audiobook player when the user unlocks the device after a playback session has
 * ended. On construction it subscribes itself to the shared playback engine's events, and onNext
 * records when the session ends. onReceive reacts to screen broadcasts and, on unlock, checks that
 * flag together with the engine's current state. unsubscribeEvents stops the event stream when the
 * owner is done with it.
 */
package com.lorvoro.bnaudiobooksdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import audioplayer.BookInfo
import com.bn.nook.cloud.iface.Log
import io.audioengine.mobile.AudioEngine
import io.audioengine.mobile.PlaybackEngine
import io.audioengine.mobile.PlaybackEvent
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ScreenStatusReceiver(private val activity: Activity?, private val bookInfo: BookInfo?) : BroadcastReceiver(),
    Observer<PlaybackEvent> {
    private val tag = "ScreenStatusReceiver"
    private var playbackEngine: PlaybackEngine? = null
    private var subscription: Subscription? = null
    private var sessionEnded = false

    /**
     * Any exception from obtaining the engine or subscribing is swallowed, leaving playbackEngine
     * or subscription null; onReceive then never relaunches and unsubscribeEvents does nothing.
     */
    init {
        try {
            playbackEngine = AudioEngine.getInstance()?.playbackEngine
            subscription = playbackEngine?.events()?.observeOn(AndroidSchedulers.mainThread())?.subscribe(this)
            Log.d(tag, "Subscription Init...")
        } catch (_: Exception) {
        }
    }

    override fun onCompleted() {
    }

    override fun onError(e: Throwable?) {
    }

    /**
     * Only the code logged as PLAYBACK_ENDED changes state; other known codes are logged or
     * ignored, as are null events and unknown codes. Once set, sessionEnded stays true for the
     * life of this receiver.
     */
    override fun onNext(event: PlaybackEvent?) {
        if (event != null && event.code == 50004) {
            Log.d(tag, " PLAYBACK_STOPPED ")
            return
        }

        if (event != null && event.code == 50009) {
            return
        }

        if (event != null && event.code == 50003) {
            Log.d(tag, " PLAYBACK_PAUSED ")
            return
        }

        if (event != null && event.code == 50000) {
            Log.d(tag, " PLAYBACK_STARTED ")
            return
        }

        if (event != null && event.code == 50008) {
            Log.d(tag, " SEEK_COMPLETE ")
            return
        }

        if (event != null && event.code == 50001) {
            Log.d(tag, " CHAPTER_PLAYBACK_COMPLETED ")
            return
        }

        if (event != null && event.code == 50002) {
            Log.d(tag, " PLAYBACK_ENDED ")
            sessionEnded = true
            return
        }

        if (event != null && event.code == 50010) {
            Log.d(tag, " PLAYBACK_RATE_CHANGE ")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action makes !! throw here.
        val isScreenSuspended = intent?.action?.equals(Intent.ACTION_SCREEN_OFF)!!
        if (isScreenSuspended) {
            Log.d(tag, "Screen suspended...")
        } else {
            val isScreenResumed = intent?.action?.equals(Intent.ACTION_SCREEN_ON)!!

            if (!isScreenResumed) {
                val isScreenUnlocked = intent?.action?.equals(Intent.ACTION_USER_PRESENT)!!
                if (isScreenUnlocked) {
                    // Check if session ended
                    // If so re-launch the playback engine
                    if (sessionEnded && playbackEngine?.isPaused == true && playbackEngine?.chapter?.chapter == 0
                        && playbackEngine?.position == 0L) {

                        val config = AudiobookSdkConfig.getInstance()
                        // Book data is set on the shared config before launching, then the current
                        // activity is finished.
                        config.setBookData(bookInfo?.getBookData())
                        PlayerLauncher.launchPlayer(activity, bookInfo?.getLaunchArgument())
                        activity?.finish()
                    }

                }

            }

        }
    }

    fun unsubscribeEvents() {
        Log.d(tag, " playback unsubscribeEvents called")
        if (subscription?.isUnsubscribed == false) {
            subscription?.unsubscribe()
        }
    }
}
