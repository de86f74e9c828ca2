/*
 * Adapts a MediaPlayer-style API onto the player held in `player`. The listener setters only store
 * MediaPlayer listeners in fields, and the two listener objects attached in init turn player
 * callbacks into calls on those fields, always passing null where MediaPlayer would pass itself.
 * Preparation takes two steps: setDataSource or setDataSourceString records a Uri, then
 * prepareAsync sets preparePending and gives the player a media source built from that Uri. The
 * ready callback later clears the flag and fires onPrepared. Video size reports are cached for
 * getVideoWidth and getVideoHeight.
 */
package app.media

import a7.a0_2
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import com.bn.nook.cloud.iface.Log
import d6.j_2
import d6.m0_2
import d6.t0_2
import f6.c
import m7.o_2
import o7.i_2

/**
 * Wrapper that offers a `MediaPlayer`-style API on top of the underlying player.
 * Calls without an equivalent are only logged.
 */
class ExoMediaPlayer(context: Context) {

    // ---- Fields ----

    // Video dimensions as last reported by the video listener
    private var videoWidth = 0
    private var videoHeight = 0

    // ---- Player + media source factory ----

    private val mainHandler = Handler(Looper.getMainLooper())
    private val player: t0_2 = t0_2.b_2(context).a()
    private val mediaSourceBuilder = a0_2.a_2(o_2.a_2())

    // ---- Listener delegates ----

    private var preparedListener: MediaPlayer.OnPreparedListener? = null

    private var errorListener: MediaPlayer.OnErrorListener? = null
    private var videoSizeChangedListener: MediaPlayer.OnVideoSizeChangedListener? = null

    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private var bufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var seekCompleteListener: MediaPlayer.OnSeekCompleteListener? = null
    private var sourceUri: Uri? = null
    /**
     * Set by prepareAsync and cleared on the first ready report after it, so onPrepared fires once
     * per prepareAsync call; later ready reports pass without a callback.
     */
    private var preparePending = false

    private val playerListener = object : m0_2.a_2 {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // 3: player is ready
            if (playbackState == 3 && preparePending) {
                preparePending = false
                preparedListener?.onPrepared(null)
            }
            // 4: playback has ended
            if (playbackState == 4) {
                // No flag gates this, so each ended report reaches the completion listener.
                completionListener?.onCompletion(null)
            }
        }

        // A source that fails to load or decode is reported as MediaPlayer reports an unknown error.
        override fun x(error: j_2) {
            // The extra code is always 0; nothing from `error` is passed on.
            errorListener?.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    private val videoListener = object : i_2 {
        override fun c(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // Cached as the fallback for getVideoWidth and getVideoHeight; both stay 0 until the
            // first report, and the rotation and pixel ratio are dropped.
            videoWidth = width
            videoHeight = height

            videoSizeChangedListener?.onVideoSizeChanged(null, width, height)
        }
    }

    // ---- Lifecycle ----

    init {
        // Wire the player callbacks to the MediaPlayer listener fields.
        player.H(playerListener)
        player.J(videoListener)
    }

    // ---- Static factories ----

    companion object {
        @JvmStatic
        fun create(context: Context, uri: Uri): ExoMediaPlayer {
            // setDataSource runs before prepareAsync, the order prepareAsync needs, so the
            // returned instance has already started preparing.
            return ExoMediaPlayer(context).also { mp ->
                mp.setDataSource(context, uri)
                mp.prepareAsync()
            }
        }
    }

    // ---- Listener registration ----

    fun setBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
        bufferingUpdateListener = listener
    }
    fun setCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        completionListener = listener
    }
    fun setErrorListener(listener: MediaPlayer.OnErrorListener) {
        errorListener = listener
    }
    fun setPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        preparedListener = listener
    }
    fun setSeekCompleteListener(listener: MediaPlayer.OnSeekCompleteListener) {
        seekCompleteListener = listener
    }
    fun setVideoSizeChangedListener(listener: MediaPlayer.OnVideoSizeChangedListener) {
        videoSizeChangedListener = listener
    }

    // ---- MediaPlayer-style API ----

    fun setDataSource(context: Context?, uri: Uri?) {
        // The context is ignored; the Uri is only stored and takes effect at the next
        // prepareAsync.
        sourceUri = uri
    }

    fun setDataSourceString(path: String?) {
        sourceUri = Uri.parse(path)
    }

    fun setAudioStreamType2(streamType: Int) {
        // Only STREAM_MUSIC is mapped to audio attributes; any other stream type is logged and the
        // attributes stay as they were.
        if (streamType == AudioManager.STREAM_MUSIC) {
            val audioAttrs = c.b_2()
                .b(2)
                .a()
            player.U(audioAttrs, false)
        } else {
            Log.d("ExoMediaPlayer", "setAudioStreamType(${streamType}) is not supported")
        }
    }

    fun setLooping(looping: Boolean) {
        if (looping) {
            player.Y(2)
        } else {
            player.Y(0)
        }
    }

    fun setDisplay(surfaceHolder: SurfaceHolder) {
        player.b0(surfaceHolder)
    }

    fun setSurface(surface: Surface?) {
        player.a0(surface)
    }

    fun start() {
        player.W(true)
    }

    fun stop() {
        player.m()
    }

    /**
     * Long to Int keeps the low 32 bits, so a position of 3_000_000_000 ms would come back as
     * -1_294_967_296; getDuration narrows the same way.
     */
    fun getCurrentPosition(): Int =
        player.getCurrentPosition().toInt()

    fun getDuration(): Int =
        player.getDuration().toInt()

    fun isPlaying(): Boolean =
        player.h()

    fun pause() {
        player.W(false)
    }

    fun prepareAsync() {
        // sourceUri is read at call time, so the data source must be set first; the flag is raised
        // before the player call so that a ready report can find it.
        preparePending = true
        player.P(mediaSourceBuilder.a(sourceUri))
        // The callback runs from the player listener once the player reports it is ready.
    }

    fun release() {
        player.R()
    }

    fun reset() {
        // Same player call as stop; sourceUri, the listeners and preparePending are left as they
        // are.
        player.m()
    }

    fun getVideoWidth():Int {
        val loadEx = player.N()
        // A non-null result from player.N() supplies the width; otherwise the value cached by the
        // video listener is used.
        return loadEx?.n ?: videoWidth
    }

    fun getVideoHeight() : Int {
        val loadEx = player.N()
        return loadEx?.o ?: videoHeight
    }

    fun setScreenOnWhilePlaying(enabled: Boolean) {
        Log.d("ExoMediaPlayer", "setScreenOnWhilePlaying $enabled is not supported")
    }

    fun setAudioSessionId(audioSessionId: Int) {
        player.k(audioSessionId)
    }
}
