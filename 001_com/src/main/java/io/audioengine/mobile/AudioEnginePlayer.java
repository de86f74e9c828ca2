/*
 * Drives audiobook chapter playback on its own HandlerThread. Most public methods post work to
 * playerHandler, so calls on the player object run on that thread. loadAndPlay checks the wifi
 * rule and hands only the requested chapter's source to the playlist. When callback v reports
 * reason 0, the code starts playback, seeks to the requested chapter, and queues the other
 * chapters around it. Player callbacks become PlaybackEvent codes and PlayerState values on the
 * two subjects. While playing, a self-reposting progress runnable publishes progress and feeds
 * ListeningTracker; the load fields are written under lock.
 */
package io.audioengine.mobile;

import a7.a0_2;
import a7.g_2;
import a7.i0_2;
import a7.n_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.decoder.d;

import d6.c0_2;
import d6.e0_2;
import d6.j_2;
import d6.l0_2;
import d6.m0_2;
import d6.t0_2;
import d6.u0_2;

import f6.c;
import f6.m_2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import m7.e;

import n7.f0_2;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

class AudioEnginePlayer implements m0_2.a_2, m_2, ListeningSource {

    private final AudioManager audioManager;
    private final ListeningTracker listeningTracker;
    private final PowerManager powerManager;
    private final SharedPreferences preferences;
    private final HandlerThread playerThread;
    private final Handler playerHandler;
    private AudioEngineConfig config;
    private PersistenceEngine persistence;
    private t0_2 player;
    /**
     * Raw state number from the previous onPlayerStateChanged call, used to detect transitions
     * such as 2 to 3 (buffering ended).
     */
    private int lastPlaybackState;
    /**
     * Updated only inside sendProgressUpdate, so it holds the last sampled position, not a live
     * one.
     */
    private long position;
    /**
     * Written only by updateCurrentChapterFromTimeline; null until the first position
     * discontinuity.
     */
    private Chapter activeChapter;
    private Chapter requestedChapter;
    private PlayRequest request;
    private Subscription subscription;
    /**
     * Last speed seen by the progress loop, starting at 1.0; resume() restarts playback at this
     * value.
     */
    private float speed;
    /**
     * Starts as a built Content rather than null, so getContent returns an object before any load.
     */
    private Content content = Content.builder().id("").build();
    private PlaybackEventSubject eventSubject;
    private PlayerStateSubject stateSubject;
    /**
     * Set by seekToChapter's flag and by discontinuity reason 1, and cleared once the ready state
     * has posted 50008.
     */
    private boolean seeking;
    private g_2 playlist = new g_2();

    private Runnable progressRunnable = () -> sendProgressUpdate();
    /**
     * Guards content, request, chapters, requestedChapter and playlist edits made in loadAndPlay,
     * updatePlaylistChapter and the timeline callback.
     */
    private final Object lock = new Object();
    private List<Chapter> chapters;

    AudioEnginePlayer(AudioEngineConfig config,
                      PersistenceEngine persistence,
                      SharedPreferences preferences,
                      AudioManager audioManager,
                      PowerManager powerManager,
                      PlaybackEventSubject playbackEventSubject,
                      PlayerStateSubject playerStateSubject) {
        this.config = config;
        this.persistence = persistence;
        this.preferences = preferences;
        this.audioManager = audioManager;
        this.powerManager = powerManager;

        // The player object is created on this thread by initPlayer, and later player work is
        // posted here, so its calls stay on one looper.
        playerThread = new HandlerThread("ExamplesoftMediaPlayer");
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());
        listeningTracker = new ListeningTracker(this.config.context(), this);
        if (!isRestrictedApp()) {
            listeningTracker.start();
        }
        // The player field stays null until this posted initPlayer runs, so methods that touch
        // player directly (seekToChapter, getTimelineChapters, the checks in play and skipToNext)
        // need it to have run first.
        playerHandler.post(() -> initPlayer(config));

        eventSubject = playbackEventSubject;
        stateSubject = playerStateSubject;
        setState(PlayerState.IDLE);
        // Matches the IDLE state just published, so the first change to 3 does not post "buffering
        // ended" and a change to 1 does not post "stopped".
        lastPlaybackState = 1;
        speed = 1.0f;
    }

    void loadAndPlay(Content content, List<Chapter> chapters, Chapter chapter, PlayRequest request) {
        km.a_2.d("Request to load and play...");
        // A chapter that is not DOWNLOADED may only load if isStreamingAllowed passes; otherwise
        // only error 31055 is posted and the current playlist is left as it is.
        if (chapter.getDownloadStatus() != DownloadStatus.DOWNLOADED && !isStreamingAllowed(request)) {
            km.a_2.j("No wifi. Sending restricted error.");
            postEvent(true, 31055, "Playback restricted to wifi.");
        } else {
            km.a_2.d("Downloaded or streaming allowed. Proceeding...");
            // The previous load's insertion stream adds chapters to the playlist as it emits, so
            // it is cancelled first; otherwise old chapters could be added into the new playlist.
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            synchronized (lock) {
                km.a_2.d("Preparing...");
                this.content = content;
                this.request = request;
                this.chapters = chapters;
                this.requestedChapter = chapter;
                // Only the requested chapter is added here; the others are added in v after the
                // timeline reports reason 0, so playback can start without building every source
                // first.
                playlist.J();
                playlist.E(createMediaSource(chapter));
                playerHandler.post(() -> applyAudioAttributes());
                km.a_2.d("Added requested chapter and prepared.");
            }
        }
    }

    /**
     * The wifi check runs on the caller's thread against the chapter at the player's e() index;
     * only the resulting action is posted.
     */
    void play() {
        if (getCurrentWindowChapter().getDownloadStatus() != DownloadStatus.DOWNLOADED &&
                !isStreamingAllowed(request)) {
            playerHandler.post(() -> notifyRestrictedOnPlayNext());
        } else {
            playerHandler.post(() -> playNext());
        }
    }

    void pause() {
        playerHandler.post(() -> pausePlayer());
    }

    void skipToNext() {
        // Same rule as play, but applied to the chapter at the f() index, the one the skip would
        // reach.
        if (getNextChapter().getDownloadStatus() != DownloadStatus.DOWNLOADED &&
                !isStreamingAllowed(request)) {
            playerHandler.post(() -> notifyRestrictedOnSkip());
        } else {
            playerHandler.post(() -> skipToNextWindow());
        }
    }

    void resume() {
        km.a_2.d("Resuming...");
        playerHandler.post(() -> resumeAfterWifiCheck());
    }

    void seek(long position) {
        playerHandler.post(() -> seekPlayer(position));
    }

    /**
     * Runs directly on the caller's thread, unlike seek. It scans the timeline windows in order
     * and seeks to the first one whose Chapter equals the argument. If no window matches, nothing
     * happens. With chapters A, B, C and a request for C at 5000 ms, it seeks to window 2 at 5000.
     * Any exception becomes error 51032 carrying its message.
     */
    void seekToChapter(Chapter chapter, long positionInMs, boolean resetOnTimelineChange) {
        this.seeking = resetOnTimelineChange;
        try {
            u0_2 timeline = player.getCurrentTimeline();
            km.a_2.d("Checking %d chapters for current one.", timeline.q());
            for (int i = 0; i < timeline.q(); i++) {
                km.a_2.d("Checking %s", ((Chapter) timeline.p(i, new u0_2.c(), true).b).friendlyName());
                if (chapter.equals(timeline.p(i, new u0_2.c(), true).b)) {
                    km.a_2.d("Yes! Seeking to %d, %d", i, positionInMs);
                    player.seekTo(i, positionInMs);
                    break;
                }
                km.a_2.d("Nope.");
            }
        } catch (Exception e) {
            km.a_2.f(e, "Exception while seeking: %s", e.getMessage());
            postEvent(true, 51032, e.getMessage());
        }
    }

    void setPlaybackSpeed(float speed) {
        l0_2 playbackParameters = new l0_2(speed, 1.0f);
        playerHandler.post(() -> setPlaybackParameters(playbackParameters));
    }

    /**
     * Every step is posted to the same handler, so they run in this order: speed, focus or
     * no-focus, the noisy setting, then W(true). Both preference switches default to true when
     * unset.
     */
    void startPlayback(float speed) {
        setPlaybackSpeed(speed);
        km.a_2.d("Starting audio!");
        km.a_2.d("We are managing focus. Requesting now...");
        c audioFocusRequest = new c.b_2()
                .c(1)
                .b(1)
                .a();
        if (preferences.getBoolean("com.findaway.audioengine.playback.MANAGE_AUDIO_FOCUS", true)) {
            playerHandler.post(() -> requestAudioFocus(audioFocusRequest));
        } else {
            km.a_2.d("We are not managing focus. Setting play when ready.");
            playerHandler.post(() -> setPlayWhenReadyNoFocus(audioFocusRequest));
        }
        if (preferences.getBoolean("com.findaway.audioengine.playback.MANAGE_BECOMING_NOISY", true)) {
            playerHandler.post(() -> enableBecomingNoisy());
        } else {
            playerHandler.post(() -> disableBecomingNoisy());
        }
        playerHandler.post(() -> startPlayWhenReady());
    }

    void stopPlayback() {
        playerHandler.post(() -> stopPlayer());
    }

    /**
     * Replaces the playlist source of every entry whose content id, part and chapter number match
     * the argument. Each match is rebuilt through createMediaSource, so a chapter whose download
     * status changed gets a source from the matching factory. It returns early when the argument
     * equals the current chapter. The loop continues after a match, so duplicate entries are all
     * replaced.
     */
    public void updatePlaylistChapter(Chapter chapter) {
        int i = 0;
        km.a_2.d("Updating playlist...");
        // getCurrentChapter never returns null here, so in practice only the equality test causes
        // the early return.
        if (getCurrentChapter() == null || getCurrentChapter().equals(chapter)) {
            return;
        }
        km.a_2.d("Updating chapter %s", chapter);
        synchronized (lock) {
            km.a_2.d("Looping through %d media sources...", playlist.V());
            while (i < playlist.V()) {
                Chapter playlistChapter = (Chapter) playlist.R(i).getTag();
                if (playlistChapter.getContentId().equals(chapter.getContentId()) &&
                        playlistChapter.getPart() == chapter.getPart() &&
                        playlistChapter.getChapter() == chapter.getChapter()) {
                    km.a_2.d("Yes! Updating with %s", chapter);
                    playlist.b0(i);
                    playlist.D(i, createMediaSource(chapter));
                }
                i++;
            }
        }
    }

    /**
     * onBackpressureBuffer keeps every event for slow subscribers, while the state stream below
     * keeps only the latest value.
     */
    Observable<PlaybackEvent> getPlaybackEvents() {
        return eventSubject.asObservable().onBackpressureBuffer();
    }

    @Nullable
    Chapter getCurrentChapter() {
        // Returns a new empty Chapter when nothing is active, so callers can read its fields
        // without a null check.
        return activeChapter == null ? new Chapter() : activeChapter;
    }

    /**
     * Casts each timeline window's object to Chapter, relying on each source having been built
     * with its Chapter in createMediaSource.
     */
    List<Chapter> getTimelineChapters() {
        List<Chapter> chapters = new ArrayList<>();
        u0_2 timeline = player.getCurrentTimeline();
        for (int i = 0; i < timeline.q(); i++) {
            chapters.add(
                    ((Chapter) timeline.p(i, new u0_2.c(), true).b)
            );
        }
        return chapters;
    }

    @Override
    public AudioEngineInfo getAudioEngineInfo() {
        return new AudioEngineInfo(config.version(), "v4");
    }

    @Nullable
    public Content getContent() {
        return content;
    }

    PlaybackEventSubject getPlaybackEventSubject() {
        return eventSubject;
    }

    Looper getPlaybackLooper() {
        return playerHandler.getLooper();
    }

    @Override
    public String getPathToEar() {
        String pathToEar;
        try {
            // Bluetooth is tested before a wired headset, so when both report on the answer is
            // "Bluetooth"; any exception yields "Unknown".
            if (audioManager.isBluetoothA2dpOn()) {
                pathToEar = "Bluetooth";
            } else if (audioManager.isWiredHeadsetOn()) {
                pathToEar = "Wired";
            } else {
                pathToEar = "Speaker";
            }
        } catch (Exception e) {
            km.a_2.f(e, "Exception getting path to ear: " + e.getMessage());
            pathToEar = "Unknown";
        }
        return pathToEar;
    }

    Observable<PlayerState> getPlayerStateObservable() {
        return stateSubject.asObservable().onBackpressureLatest();
    }

    long getPosition() {
        return position;
    }

    PlayerStateSubject getPlayerStateSubject() {
        return stateSubject;
    }

    @Override
    public String getScreenState() {
        return powerManager.isInteractive() ? "On" : "Off";
    }

    @Override
    public String getSessionId() {
        return config.sessionId();
    }

    @Override
    public Float getSpeed() {
        return speed;
    }

    @Override
    public SystemInfo getSystemInfo() {
        return new SystemInfo(Build.MODEL, Build.VERSION.RELEASE);
    }

    @Override
    public String getUuid() {
        // The id is created once, stored under "AEListenUUID" in the default preferences rather
        // than the injected ones, and returned unchanged on later calls.
        String uuid = PreferenceManager.getDefaultSharedPreferences(config.context()).getString("AEListenUUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(config.context()).edit().putString("AEListenUUID", uuid).apply();
        }
        return uuid;
    }

    // Listening tracking is disabled for this app.
    @SuppressWarnings("ConstantValue")
    private boolean isRestrictedApp() {
        // Compares the host package name with one fixed name; the constructor, stopProgressUpdates
        // and sendProgressUpdate all skip the listening tracker when this is true.
        return config.context().getPackageName().equals("com.examplesoft.readerapp");
    }

    private void setPlaybackParameters(l0_2 playbackParameters) {
        player.X(playbackParameters);
    }

    private void requestAudioFocus(c audioFocusRequest) {
        player.U(audioFocusRequest, true);
    }

    private void setPlayWhenReadyNoFocus(c audioFocusRequest) {
        player.U(audioFocusRequest, false);
    }

    private void setState(PlayerState state) {
        stateSubject.publish(state);
    }

    private void enableBecomingNoisy() {
        player.V(true);
    }

    private void disableBecomingNoisy() {
        player.V(false);
    }

    private void startPlayWhenReady() {
        player.W(true);
    }

    private void stopPlayer() {
        player.m();
    }

    private void startProgressUpdates() {
        // Removing first keeps a single progress chain; two posts would double the update rate.
        playerHandler.removeCallbacks(progressRunnable);
        playerHandler.post(progressRunnable);
    }

    private void stopProgressUpdates() {
        playerHandler.removeCallbacks(progressRunnable);
        // Unlike the state-1 branch of onPlayerStateChanged, which only removes callbacks, this
        // path also tells the tracker that listening ended.
        if (!isRestrictedApp()) {
            listeningTracker.listeningEnded();
        }
    }

    private void sendProgressUpdate() {
        // The loop runs only in state 3 with play-when-ready, or in state 2. In any other state it
        // does not repost, so the chain stops by itself.
        if ((player.getPlaybackState() == 3 && this.isPlayWhenReady()) ||
                player.getPlaybackState() == 2) {

            Chapter chapter = getCurrentChapter();
            position = player.getCurrentPosition();
            long duration = player.getDuration();
            // This local speed shadows the field; it is compared with the field below to detect a
            // change.
            float speed = player.M().a;
            if (content != null && chapter != null) {
                PlaybackEvent playbackEvent = new PlaybackEvent(
                        null,
                        false,
                        50009,
                        "Progress updated.",
                        null,
                        content,
                        chapter,
                        position,
                        duration,
                        player.getBufferedPosition(),
                        player.b(),
                        speed,
                        chapter.getDownloadStatus() != DownloadStatus.DOWNLOADED);
                eventSubject.publish(playbackEvent);
            }
            // Integer division truncates, so 61500 ms gives 61 seconds for the tracker.
            Long positionSecs = position / 1000;
            // A 50010 event is published only when the sampled speed differs from the last stored
            // value. For example, going from 1.0 to 1.5 sends one event, and the field is then 1.5
            // so later ticks send none.
            if (speed != this.speed) {
                this.speed = speed;
                eventSubject.publish(
                        new PlaybackEvent(
                                null,
                                false,
                                50010,
                                "Progress update",
                                null,
                                content,
                                getCurrentChapter(),
                                position,
                                duration,
                                player.getBufferedPosition(),
                                player.b(),
                                speed,
                                chapter.getDownloadStatus() != DownloadStatus.DOWNLOADED
                        )
                );
            }
            if (!isRestrictedApp()) {
                listeningTracker.listenToSecond(
                        chapter.getPlaylistToken(),
                        content,
                        chapter,
                        positionSecs
                );
            } else {
                km.a_2.d("Listening tracking has been restricted.");
            }
            // The next tick is spaced so that roughly one tick falls per second of content. At
            // speed 1.5 the interval is 1000 / 1.5 = 666.67, rounded to 667 ms; at 2.0 it is 500
            // ms.
            float interval = 1000f / speed;
            km.a_2.d("Scheduling next update for %d milliseconds", Math.round(interval));
            playerHandler.postDelayed(progressRunnable, Math.round(interval));
        }
    }

    private void notifyRestrictedOnPlayNext() {
        postEvent(true, 31055, "Playback restricted to wifi.");
    }

    private void playNext() {
        km.a_2.d("Calling next on Simple ExoPlayer");
        player.i();
    }

    private void notifyRestrictedOnSkip() {
        postEvent(true, 31055, "Playback restricted to wifi.");
    }

    private void skipToNextWindow() {
        player.j();
    }

    /**
     * Checks the active chapter at run time rather than at call time, then calls startPlayback,
     * which posts its own steps behind this one.
     */
    private void resumeAfterWifiCheck() {
        km.a_2.d("Checking current chapter download status...");
        if (getCurrentChapter().getDownloadStatus() == DownloadStatus.DOWNLOADED
                || isStreamingAllowed(request)) {
            km.a_2.d("Chapter downloaded or streaming allowed.");
            startPlayback(getSpeed());
        } else {
            postEvent(true,
                    31055,
                    "Playback restricted to wifi.");
        }
    }

    /**
     * On e0_2, the code posts error 51032 naming the requested position and the current chapter's
     * friendly name.
     */
    private void seekPlayer(long position) {
        try {
            player.k(position);
        } catch (e0_2 exception) {
            km.a_2.f(exception, "Illegal seek position: %s", exception.getMessage());
            postEvent(true, 51032, String.format("Illegal seek position '%s' in chapter '%s'", position, getCurrentChapter().friendlyName()));
        }
    }

    private void pausePlayer() {
        player.W(false);
    }

    private void applyAudioAttributes() {
        player.P(playlist);
    }

    /**
     * A DOWNLOADED chapter reads through OfflineDataSourceFactory and the persistence engine. Any
     * other status goes through m7.m_2, built with a string that carries the config version. The
     * chapter is passed to b, and later code casts playlist tags and timeline entries back to
     * Chapter.
     */
    private n_2 createMediaSource(Chapter chapter) {
        e.a_2 dataSourceFactory;
        if (chapter.getDownloadStatus().equals(DownloadStatus.DOWNLOADED)) {
            dataSourceFactory = new OfflineDataSourceFactory(config.context(), persistence);
        } else {
            dataSourceFactory = new m7.m_2(f0_2.U(
                    config.context(),
                    String.format("Android SDK %s", config.version())
            ));
        }
        return new a0_2.a_2(dataSourceFactory)
                .b(chapter)
                .a(Uri.parse(chapter.getUrl()));
    }

    private Boolean isNotRequestedChapter(Chapter chapter) {
        return !chapter.equals(requestedChapter);
    }

    /**
     * The event is built later on the player thread, so the player getters in buildPlaybackEvent
     * run there and read the state at that moment.
     */
    private void postEvent(final boolean isError, final Integer code, final String message) {
        playerHandler.post(() -> publishEvent(isError, code, message));
    }

    private void publishEvent(final boolean isError, final Integer code, final String message) {
        eventSubject.publish(buildPlaybackEvent(isError, code, message));
    }

    private void refreshCurrentChapter() {
        km.a_2.d("getChapter literally called on thread %s", Thread.currentThread().toString());
        km.a_2.d("Getting current chapter...");
        // The refresh runs at once on the calling player-thread callback, so later code in the
        // same callback reads the new activeChapter.
        updateCurrentChapterFromTimeline();
    }

    /**
     * Returns true only when a request exists and its restrictToWifi is false. A null request, or
     * one restricted to wifi, falls back to whether wifi is connected now.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    private boolean isStreamingAllowed(PlayRequest request) {
        // This method might be called with null.
        if (request != null && request.getRestrictToWifi() == false) {
            return true;
        }
        km.a_2.d("Checking if wifi is connected? %s", isWifiConnected());
        return isWifiConnected();
    }

    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) config.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    /**
     * Prefers player.d() when the timeline has entries. Otherwise it uses the playlist tag at the
     * current window index if that index is within 0 to V()-1. If neither applies, activeChapter
     * keeps its previous value.
     */
    private void updateCurrentChapterFromTimeline() {
        if (player.getCurrentTimeline().q() > 0) {
            activeChapter = (Chapter) player.d();
        } else if (player.getCurrentWindowIndex() >= 0 &&
                playlist.V() > 0 &&
                player.getCurrentWindowIndex() < playlist.V()) {
            activeChapter = (Chapter) playlist.R(player.getCurrentWindowIndex()).getTag();
        }
    }

    /**
     * True only when the timeline's r() is false and player.e() is -1; the same -1 is treated as
     * "no index" by getCurrentWindowChapter.
     */
    private boolean isPlaybackEnded() {
        return !player.getCurrentTimeline().r() && player.e() == -1;
    }

    private PlaybackEvent buildPlaybackEvent(boolean isError, Integer code, String message) {
        km.a_2.d("Building playback event. Getting correct chapter.");
        // A 50001 event posted while playback continues carries the chapter from getNextChapter;
        // every other code, or 50001 once ended, carries the current chapter.
        if (!isPlaybackEnded() && code.equals(50001)) {
            Chapter nextChapter = getNextChapter();

            return new PlaybackEvent(
                    null,
                    isError,
                    code,
                    message,
                    null,
                    content,
                    nextChapter,
                    player.getContentPosition(),
                    player.getDuration(),
                    player.getBufferedPosition(),
                    player.b(),
                    player.M().a,
                    nextChapter.getDownloadStatus() != DownloadStatus.DOWNLOADED
            );
        } else {
            km.a_2.d("Getting chapter for code %d", code);
            Chapter chapter = getCurrentChapter();

            return new PlaybackEvent(
                    null,
                    isError,
                    code,
                    message,
                    null,
                    content,
                    getCurrentChapter(),
                    player.getContentPosition(),
                    player.getDuration(),
                    player.getBufferedPosition(),
                    player.b(),
                    player.M().a,
                    chapter.getDownloadStatus() != DownloadStatus.DOWNLOADED
            );
        }
    }

    /**
     * If e() is -1 or past the end of the timeline list, falls back to the current chapter. For
     * example, index 5 with 3 timeline chapters returns getCurrentChapter().
     */
    private Chapter getCurrentWindowChapter() {
        int index = player.e();
        List<Chapter> chapters = getTimelineChapters();
        if (index != -1 && chapters.size() > index) {
            return chapters.get(index);
        } else {
            Chapter chapter = getCurrentChapter();
            return chapter == null ? new Chapter() : chapter;
        }
    }

    /**
     * Same bounds rule as getCurrentWindowChapter, but uses the f() index.
     */
    private Chapter getNextChapter() {
        int index = player.f();
        List<Chapter> chapters = getTimelineChapters();
        if (index != -1 && chapters.size() > index) {
            return chapters.get(index);
        } else {
            Chapter chapter = getCurrentChapter();
            return chapter == null ? new Chapter() : chapter;
        }
    }

    private boolean isPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    private void enableNoisyHandling() {
        player.V(true);
    }

    /**
     * Runs on playerThread through the constructor's post; passing this to H is how this instance
     * is handed to the player.
     */
    private void initPlayer(AudioEngineConfig config) {
        km.a_2.d("Creating ExoPlayer on thread %s", Thread.currentThread().toString());
        // use a simple ExoPlayer from the Builder class
        player = new t0_2.b_2(config.context()).a();
        player.H(this);
    }

    /**
     * Left empty; speed changes reach listeners only through the 50010 check in
     * sendProgressUpdate.
     */
    @Override
    public void b(l0_2 playbackParameters) {
    }

    /**
     * Only logs; no event is posted.
     */
    @Override
    public void k(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        km.a_2.j("Sink underrun...");
    }

    @Override
    public void e(d counters) {

    }

    @Override
    public void n(d counters) {

    }

    @Override
    public void o(c0_2 loadException) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Maps the raw state numbers to PlayerState and events: 1 to IDLE, 2 to BUFFERING, 3 to
     * PLAYING or PAUSED by playWhenReady, and 4 to STOPPED. For example, a previous state of 2 and
     * a new state of 3 with playWhenReady posts 50007, then 50000. It then publishes PLAYING and
     * starts progress updates.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        km.a_2.d("State now %d. Play when ready? %s. Previous state was %d",
                playbackState, playWhenReady, lastPlaybackState);
        if (playbackState == 1) {
            setState(PlayerState.IDLE);
            playerHandler.removeCallbacks(progressRunnable);
            if (preferences.getBoolean("com.findaway.audioengine.playback.MANAGE_BECOMING_NOISY", true)) {
                playerHandler.post(() -> enableNoisyHandling());
            }
            // "Stopped" is reported only when dropping straight from a playing ready state, not
            // from buffering or ended.
            if (lastPlaybackState == 3 && playWhenReady) {
                postEvent(false, 50004, "Playback has stopped.");
            }
        } else if (playbackState == 2) {
            km.a_2.d("Sending event BUFFERING.");
            postEvent(false, 50006, "Playback buffering started.");
            setState(PlayerState.BUFFERING);
        } else if (playbackState == 3) {
            if (lastPlaybackState == 2) {
                postEvent(false, 50007, "Playback buffering ended.");
            }
            // Follows a seek from seekToChapter's flag or from discontinuity reason 1; the flag is
            // cleared so the event fires once.
            if (seeking) {
                km.a_2.d("Sending SEEK_COMPLETE...");
                postEvent(false, 50008, "Playback seek complete.");
                seeking = false;
            }
            if (playWhenReady) {
                km.a_2.d("Sending event STARTED (playerStateChanged).");
                postEvent(false, 50000, "Playback started.");
                setState(PlayerState.PLAYING);
                startProgressUpdates();
            } else {
                km.a_2.d("Sending event PAUSED.");
                postEvent(false, 50003, "Playback paused.");
                setState(PlayerState.PAUSED);
                stopProgressUpdates();
            }
        } else if (playbackState == 4) {
            km.a_2.d("State ended. Sending playback ended event.");
            // End state alone is not enough: 50002 is posted only if isPlaybackEnded also holds.
            if (isPlaybackEnded()) {
                postEvent(false, 50002, "Playback has ended.");
            }
            setState(PlayerState.STOPPED);
            stopProgressUpdates();
        }
        // Recorded after the branches so each one compares against the previous call's state.
        lastPlaybackState = playbackState;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    /**
     * The chapter is refreshed before the checks so the rules below see the chapter that playback
     * moved into.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        km.a_2.d("Discontinuity!!");
        refreshCurrentChapter();
        // Reason 0 posts 50001 for the finished chapter. It then either posts 50000 or, when the
        // new chapter is not downloaded and streaming is not allowed, posts 31055 and stops
        // playback.
        if (reason == 0) {
            km.a_2.d("Transition!!");
            postEvent(false, 50001, "Chapter playback complete.");
            if (getCurrentChapter().getDownloadStatus() == DownloadStatus.DOWNLOADED ||
                    isStreamingAllowed(request)) {
                postEvent(false, 50000, "Playback started.");
            } else {
                postEvent(true, 31055, "Playback restricted to wifi.");
                stopPlayback();
            }
        } else if (reason == 1) {
            km.a_2.d("Seek!!");
            // Makes the next state-3 callback post 50008.
            seeking = true;
        } else if (reason == 2) {
            km.a_2.d("Seek adjustment!!");
        } else if (reason == 4) {
            km.a_2.d("Internal!!");
        }
    }

    @Override
    public void q() {

    }

    /**
     * Types 0 to 4 post 51001; the message comes from f(), e() or g() for types 0, 1 and 2, and
     * from the exception itself for types 3 and 4.
     */
    @Override
    public void x(j_2 exception) {
        km.a_2.e("Playback Exception type %d: %s", exception.a, exception.getMessage());
        switch (exception.a) {
            case 0:
                km.a_2.d("ExoPlaybackException: TYPE_SOURCE");
                postEvent(true, 51001, exception.f().getMessage());
                break;
            case 1:
                km.a_2.d("ExoPlaybackException: TYPE_RENDERER");
                postEvent(true, 51001, exception.e().getMessage());
                break;
            case 2:
                km.a_2.d("ExoPlaybackException: TYPE_UNEXPECTED");
                postEvent(true, 51001, exception.g().getMessage());
                break;
            case 4:
                km.a_2.d("ExoPlaybackException: TYPE_OUT_OF_MEMORY");
                postEvent(true, 51001, exception.getMessage());
                break;
            case 3:
                km.a_2.d("ExoPlaybackException: TYPE_REMOTE");
                postEvent(true, 51001, exception.getMessage());
                break;
            // Unlisted types post 51000, with a fixed message if the exception has none.
            default:
                km.a_2.d("ExoPlaybackException: %d", exception.a);
                postEvent(true, 51000, exception.getMessage() != null ? exception.getMessage() : "Unknown ExoPlayer exception occurred.");
                break;
        }
    }

    @Override
    public void v(u0_2 timeline, int reason) {
        km.a_2.d("Timeline changed!");
        // Only reason 0 is handled; it starts playback at the request's speed and seeks to the
        // requested chapter, while that chapter is still the only entry added.
        if (reason == 0) {
            km.a_2.d("PREPARED!");
            synchronized (lock) {
                startPlayback(request.getSpeed());
                seekToChapter(requestedChapter, request.getPosition(), false);
                // The remaining chapters are emitted in list order on the player looper. Each one
                // before the requested index goes to D at its own list index, and each one after
                // it goes to E. With [A, B, C, D] and C requested, the playlist [C] becomes [A,
                // C], then [A, B, C], then [A, B, C, D].
                int requestedIndex = chapters.indexOf(requestedChapter);
                subscription = Observable.from(chapters)
                        .subscribeOn(AndroidSchedulers.from(getPlaybackLooper()))
                        .filter(chapter -> isNotRequestedChapter(chapter))
                        .subscribe(new Observer<Chapter>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                km.a_2.f(e, "Exception loading player: %s", e.getMessage());
                            }

                            @Override
                            public void onNext(Chapter chapter) {
                                km.a_2.d("Inserting %s at %d", chapter.friendlyName(), chapters.indexOf(chapter));
                                // Inserting at the list index is correct only because earlier
                                // chapters arrive first; with C requested, A lands at 0 before B
                                // lands at 1.
                                if (chapters.indexOf(chapter) < requestedIndex) {
                                    playlist.D(chapters.indexOf(chapter), createMediaSource(chapter));
                                } else {
                                    playlist.E(createMediaSource(chapter));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void g(i0_2 trackGroups, l7.g_2 trackSelections) {

    }

    /**
     * Left empty; the audio session id is not kept.
     */
    @Override
    public void a(int audioSessionId) {

    }
}
