/*
 * Manages per-book voice recordings. Each ISBN gets a folder under a fixed recordings root holding
 * one manifest.json and one subfolder per entry UUID, and each page records into <page>.m4a.
 * callMethod validates the ISBN, parses the UUID and page arguments, and routes to helpers that
 * create, record, play, package, list and delete entries, wrapping JSON and manifest failures in a
 * localized FavaException. Recording uses one lazily built MediaRecorder that is retried on
 * runtime failures through a shared error counter, and playback uses one AudioPlayback that is
 * destroyed before recording or checking for audio. The expected order is
 * createReadAndRecordEntry, then startRecording and stopRecording per page, then packageEntry.
 */
package com.lorvoro.fava.module;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.bn.os.Environment;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.fava.exception.FavaException;
import com.lorvoro.fava.model.ReadAndRecordManifest;
import com.lorvoro.fava.utils.AudioPlayback;
import com.lorvoro.util.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadAndRecordModule implements IModule {
    private static final boolean DEBUG = D.D;
    private String TAG = ReadAndRecordModule.class.getSimpleName();
    private Context context;
    /**
     * Built on the first startRecorder call and set back to null by resetRecorder, so a fresh
     * recorder is built after every stop or error.
     */
    private MediaRecorder recorder;
    private AudioPlayback audioPlayback;
    private MediaRecorderListener recorderListener;
    private String mReadAndRecordFolder;
    /**
     * Path given to the most recent startRecorder call; stopRecorder sends a media-scan broadcast
     * for it.
     */
    private String mOutputFile;
    /**
     * Counts consecutive failures for both the startRecorder and stopRecorder retries; a success
     * in either resets it to 0.
     */
    private int errorCount = 0;
    private RecordingCompleteHandler recordingCompleteHandler;
    private RecordingErrorHandler recordingErrorHandler;

    public ReadAndRecordModule(Context context) {
        this.context = context;
        // The recordings root is a fixed subfolder of the public external storage directory named
        // by Environment.getNookDirectory(), and every path in this class is built under it.
        this.mReadAndRecordFolder = android.os.Environment
                .getExternalStoragePublicDirectory(Environment.getNookDirectory()).getPath() + File.separator + "NOOK Kids Recordings";
        // One listener instance handles both the info and the error callbacks of every recorder
        // this module builds.
        this.recorderListener = new MediaRecorderListener();
    }

    /**
     * Releases the recorder if one exists, then the playback object if it was ever obtained.
     */
    public void destroy() {
        destroyRecorder();

        if (audioPlayback != null) {
            audioPlayback.destroy();
        }
    }

    public void setRecordingCompleteHandler(RecordingCompleteHandler handler) {
        recordingCompleteHandler = handler;
    }

    public void setRecordingErrorHandler(RecordingErrorHandler handler) {
        recordingErrorHandler = handler;
    }

    /**
     * Index 0 is always the ISBN and index 1 a UUID string. Index 2 is a page number, except for
     * packageEntry, which takes a title at 2 and a description at 3. A JSONException becomes a
     * localized FavaException, but a malformed UUID string throws IllegalArgumentException from
     * UUID.fromString, which this catch does not cover.
     */
    public Object callMethod(String functionName, JSONArray parameters) throws FavaException, InterruptedException, IOException {
        try {
            if (functionName.equals("createReadAndRecordEntry")) {
                return createReadAndRecordEntry(getIsbnParameter(parameters));
            } else if (functionName.equals("startRecording")) {
                return startRecording(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)),
                                    parameters.getInt(2));
            } else if (functionName.equals("stopRecording")) {
                return stopRecording(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)),
                                    parameters.getInt(2));
            } else if (functionName.equals("startPlayback")) {
                return startPlayback(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)),
                                    parameters.getInt(2));
            } else if (functionName.equals("pausePlayback")) {
                return pausePlayback(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)),
                                    parameters.getInt(2));
            } else if (functionName.equals("packageEntry")) {
                return packageEntry(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)),
                                    parameters.getString(2),
                                    parameters.getString(3));
            } else if (functionName.equals("unpackEntry")) {
                // unpackEntry is accepted as a name and returns null.
                return null;
            } else if (functionName.equals("getEntries")) {
                return getEntries(getIsbnParameter(parameters));
            } else if (functionName.equals("hasAudioFile")) {
                return hasAudioFile(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)),
                                    parameters.getInt(2));
            } else if (functionName.equals("deleteEntry")) {
                return deleteEntry(getIsbnParameter(parameters),
                                    UUID.fromString(parameters.getString(1)));
            } else {
                throw new FavaException("Runtime Error", "Invalid method name " + functionName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    /**
     * Resolves the ISBN against the recordings root with getCanonicalFile, which collapses ..
     * segments and symbolic links, and accepts it only if the result lies strictly below the root.
     * For example, with root /r, ISBN 123 gives /r/123 and passes, while ../x gives /x and throws.
     * The original ISBN string is returned, not the canonical path.
     */
    private String getIsbnParameter(JSONArray parameters) throws JSONException, FavaException, IOException {
        String ISBN = parameters.getString(0);
        File base = new File(mReadAndRecordFolder).getCanonicalFile();
        File isbnDir = new File(base, ISBN).getCanonicalFile();
        if (!isbnDir.getPath().startsWith(base.getPath() + File.separator)) {
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
        return ISBN;
    }

    private UUID createReadAndRecordEntry(String ISBN) throws FavaException, IOException {
        // Without record-audio permission the call returns null instead of a UUID and creates
        // nothing.
        if (!AndroidUtils.checkRecordAudioPermission(context)) {
            return null;
        }

        if (!spaceAvailable()) {
            throw new FavaException(
                    context.getString(R.string.outofMemoryErrorTitle),
                    context.getString(R.string.outOfMemoryError)
            );
        }

        // A random UUID names the entry folder; the existence check below stops the call if a
        // folder with that name is already present.
        UUID uuid = UUID.randomUUID();
        File entryFolder = getEntryDir(ISBN, uuid);
        File manifestFile = getManifestFile(ISBN);

        if (entryFolder.exists()) {
            throw new FavaException(
                    "Duplicate Entry",
                    "Attempting to create duplicate entry. Aborting."
            );
        }

        // Parent folders are created on demand so the first entry for a book builds the whole
        // path, which lets the single-level mkdir for the entry succeed.
        if (!new File(mReadAndRecordFolder).exists()) {
            new File(mReadAndRecordFolder).mkdirs();
        }
        if (!new File(mReadAndRecordFolder + File.separator + ISBN).exists()) {
            new File(mReadAndRecordFolder + File.separator + ISBN).mkdirs();
        }

        entryFolder.mkdir();

        try {
            // The manifest is shared by every entry of the ISBN, so it is created only when absent
            // and otherwise reused. Any failure from here on becomes a localized FavaException,
            // while the entry folder made above stays in place.
            if (!manifestFile.exists() && !manifestFile.createNewFile()) {
                throw new IOException("Unknown error created manifest file. Aborting...");
            }
            ReadAndRecordManifest manifest = new ReadAndRecordManifest(manifestFile);

            manifest.createEntry(uuid);

            return uuid;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    /**
     * Requires free space and an existing manifest, so createReadAndRecordEntry must already have
     * run for this ISBN; the entry folder itself is not checked.
     */
    private boolean startRecording(String ISBN, UUID uuid, int page) throws FavaException, InterruptedException, IOException {
        if (!spaceAvailable()) {
            throw new FavaException(
                    context.getString(R.string.outofMemoryErrorTitle),
                    context.getString(R.string.outOfMemoryError)
            );
        }

        File manifestFile = getManifestFile(ISBN);
        File entryDir = getEntryDir(ISBN, uuid);
        if (!manifestFile.exists()) {
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }

        if (audioPlayback == null) {
            audioPlayback = AudioPlayback.getInstance();
        }
        // Playback is torn down before the microphone is opened.
        audioPlayback.destroy();

        // Each page gets its own file, so page 7 records to <entry folder>/7.m4a; recording the
        // same page again targets the same path.
        return startRecorder(entryDir.getAbsolutePath() + File.separator + Integer.toString(page) + ".m4a");
    }

    private boolean stopRecording(String ISBN, UUID uuid, int page) throws FavaException {
        try {
            File manifestFile = getManifestFile(ISBN);
            // The manifest object is created before the recorder stops, and the page is registered
            // only after stopRecorder returns, so a stop that throws never reaches addRecording. A
            // false result from stopRecorder is still returned after the page is registered.
            ReadAndRecordManifest manifest = new ReadAndRecordManifest(manifestFile);
            boolean ret = stopRecorder();

            if (DEBUG) {
                Log.d(TAG, "stopRecorder: Sending ACTION_MEDIA_SCANNER_SCAN_FILE for " + manifestFile.getPath());
            }

            // Add the recording to the manifest
            manifest.addRecording(uuid, page);

            AndroidUtils.sendBroadcastForO(context, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(manifestFile)));

            if (recordingCompleteHandler != null) {
                recordingCompleteHandler.onRecordingComplete();
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    private boolean startPlayback(String ISBN, UUID uuid, int page) throws FavaException {
        if(DEBUG) {
            Log.d(TAG, "startPlayback");
        }

        File manifestFile = getManifestFile(ISBN);
        File entryDir = getEntryDir(ISBN, uuid);
        try {
            ReadAndRecordManifest manifest = new ReadAndRecordManifest(manifestFile);
            // Every failure in this block, including a missing manifest, reaches the catch below
            // and is rethrown as the generic localized FavaException.
            if (!manifestFile.exists()) {
                throw new IOException("There is no manifest for this ISBN. " +
                        "This usually means you have not created a valid entry yet.");
            }
            // getRecording returns the file name stored for this entry and page, which is joined
            // to the entry folder to form an absolute file Uri.
            String audioFileName = manifest.getRecording(uuid, page);
            Uri audioUri = Uri.fromFile(new File(entryDir.getAbsolutePath() + File.separator + audioFileName));

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // These parameter strings are set on AudioManager before playback; pausePlayback sends
            // only the trumedia_enable=0 counterpart.
            audioManager.setParameters("srs_cfg:trumedia_enable=1");
            audioManager.setParameters("srs_cfg:trumedia_preset=0");
            audioManager.setParameters("srs_cfg:vol_int_enable =1");

            if (audioPlayback == null) {
                this.audioPlayback = AudioPlayback.getInstance();
            }
            this.audioPlayback.startPlayer(audioUri, false, context);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
        return true;
    }

    private boolean pausePlayback(String ISBN, UUID uuid, int page) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setParameters("srs_cfg:trumedia_enable=0");
        // Pausing acts on the shared AudioPlayback, obtaining it first when this module has none
        // yet.
        if (audioPlayback == null) {
            this.audioPlayback = AudioPlayback.getInstance();
        }
        audioPlayback.pausePlayer();
        return true;
    }

    private boolean hasAudioFile(String ISBN, UUID uuid, int pageNum) throws FavaException {
        if(DEBUG) {
            Log.d(TAG, "hasAudioFile");
        }

        File manifestFile = getManifestFile(ISBN);

        // Stop any running playback before checking the manifest
        if (audioPlayback == null) {
            this.audioPlayback = AudioPlayback.getInstance();
        }
        this.audioPlayback.destroy();

        try {
            // The exists test short-circuits, so a book without a manifest answers false without
            // opening one. Otherwise the result is true only when the manifest holds a recording
            // for this entry and page.
            return manifestFile.exists() &&
                   (new ReadAndRecordManifest(manifestFile)).getRecording(uuid, pageNum) != null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    private boolean packageEntry(String ISBN, UUID uuid, String title, String description) throws FavaException {
        File manifestFile = getManifestFile(ISBN);
        try {
            ReadAndRecordManifest manifest = new ReadAndRecordManifest(manifestFile);
            // This finalize is ReadAndRecordManifest's own three-argument method taking the entry
            // UUID, title and description, not Object.finalize.
            manifest.finalize(uuid, title, description);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    public void setUnpackingCompleteHandler(UnpackingCompleteHandler handler) {
    }

    private JSONArray getEntries(String ISBN) throws FavaException {
        File manifestFile = getManifestFile(ISBN);

        // Without storage permission for the manifest location this returns null. Callers must
        // tell that apart from the empty array returned when the book has no manifest yet.
        if (!AndroidUtils.checkStoragePermission(context, Uri.fromFile(manifestFile), true)) {
            return null;
        }

        if (manifestFile.exists()) {
            try {
                ReadAndRecordManifest manifest = new ReadAndRecordManifest(manifestFile);
                return manifest.getEntries();
            } catch (Exception e) {
                e.printStackTrace();
                throw new FavaException(
                        context.getString(R.string.readAndRecordErrorTitle),
                        context.getString(R.string.readAndRecordError)
                );
            }
        } else {
            return new JSONArray();
        }
    }

    private boolean deleteEntry(String ISBN, UUID uuid) throws FavaException {
        File manifestFile = getManifestFile(ISBN);
        File entryDir = getEntryDir(ISBN, uuid);

        if (manifestFile.exists()) {
            try {
                ReadAndRecordManifest manifest = new ReadAndRecordManifest(manifestFile);

                manifest.removeEntry(uuid);

                // Deletion goes one level deep: files directly in the entry folder are removed,
                // then the folder itself. If the folder is missing, listFiles returns null and the
                // loop throws, which the catch turns into a FavaException after removeEntry has
                // already run.
                for (File f : entryDir.listFiles()) {
                    f.delete();
                }
                entryDir.delete();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                throw new FavaException(
                        context.getString(R.string.readAndRecordErrorTitle),
                        context.getString(R.string.readAndRecordError)
                );
            }
        } else {
            // A book with no manifest has nothing to delete, which is reported as false rather
            // than as an error.
            return false;
        }
    }

    /*
     * Recording related methods
     */
    private boolean startRecorder(String fileName) throws FavaException, InterruptedException, IOException {
        // Lacking permission returns false without touching the recorder or the error count.
        if (!AndroidUtils.checkRecordAudioPermission(context)) {
            return false;
        }

        // Listeners are attached only when a recorder is built; after resetRecorder nulls it, the
        // next call builds a new one and attaches them again.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setOnInfoListener(recorderListener);
            recorder.setOnErrorListener(recorderListener);
        }

        try {
            // MediaRecorder needs the audio source before the output format, and the format before
            // the output file and encoder, all before prepare and start; breaking that order
            // throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(fileName);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 5 * 60 * 1000 = 300000 ms, five minutes; reaching it fires onInfo with
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
            recorder.setMaxDuration(5 * 60 * 1000);
            mOutputFile = fileName;

            recorder.prepare();
            recorder.start();
            if (DEBUG) Log.d(TAG, "startRecorder: recorder started");
            errorCount = 0;
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            errorCount++;
            if (errorCount < 5) {
                Log.w(TAG, "startRecorder: Trying again...");
                recorder.reset();
                synchronized (this) {
                    wait(1000);
                }
                return startRecorder(fileName);
            } else {
                recorder.reset();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    private boolean stopRecorder() throws FavaException, InterruptedException {
        // On devices whose manufacturer string equals samsung, ignoring case, the thread waits 500
        // ms before stop is called.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            Log.i(TAG, "stopRecorder: SAMSUNG device, wait 500ms before stopping recording...");
            synchronized (this) {
                wait(500);
            }
        }
        if (recorder != null) {
            // stop sits outside the try, so a RuntimeException it throws escapes to stopRecording
            // instead of entering the retry below.
            recorder.stop();
        }

        try {
            // The recorder is released and nulled after every stop, so startRecorder builds a new
            // one next time.
            destroyRecorder();
            errorCount = 0;

            if (!TextUtils.isEmpty(mOutputFile)) {
                if (DEBUG) {
                    Log.d(TAG, "stopRecorder: Sending ACTION_MEDIA_SCANNER_SCAN_FILE for " + mOutputFile);
                }
                AndroidUtils.sendBroadcastForO(context, new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(mOutputFile))));
            }
            if (DEBUG) Log.d(TAG, "stopRecorder: stopped");
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            errorCount++;
            // The limit is the same five failures as in startRecorder, with a one-second wait; the
            // recursive call repeats the whole method, including the manufacturer wait.
            if (errorCount < 5) {
                Log.w(TAG, "stopRecorder: Trying again...");
                synchronized (this) {
                    wait(1000);
                }
                return stopRecorder();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new FavaException(
                    context.getString(R.string.readAndRecordErrorTitle),
                    context.getString(R.string.readAndRecordError)
            );
        }
    }

    private void destroyRecorder() {
        if (recorder != null) {
            resetRecorder();
        }
    }

    private void resetRecorder() {
        // The caller must ensure recorder is non-null: destroyRecorder checks first, while onInfo
        // calls this directly.
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    private class MediaRecorderListener implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (DEBUG) Log.d(TAG, "MediaRecorder.onInfo: " + Integer.toString(what));
            // At the five-minute limit the recorder is released and the error handler notified,
            // but only when a handler is registered; without one, nothing happens here.
            if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
                if (recordingErrorHandler != null) {
                    resetRecorder();
                    recordingErrorHandler.onRecordingError(
                            context.getString(R.string.maxRecordingErrorTitle),
                            context.getString(R.string.maxRecordingError)
                    );
                }
            }
        }
        public void onError(MediaRecorder mr, int what, int extra) {
            if (DEBUG) Log.d(TAG, "MediaRecorder.onError: " + Integer.toString(what));
            // Any recorder error releases the recorder before the handler, if set, receives a
            // fixed English title and message.
            destroyRecorder();
            if (recordingErrorHandler != null) {
                recordingErrorHandler.onRecordingError(
                        "Unknown Error",
                        "Unknown error occurred in MediaRecorder"
                );
            }
        }
    }

    /**
     * <p/>
     * Utilities
     */
    private File getEntryDir(String ISBN, UUID uuid) {
        // The entry folder is <root>/<ISBN>/<uuid>, a sibling of the manifest returned by
        // getManifestFile.
        return new File(mReadAndRecordFolder + File.separator + ISBN + File.separator + uuid.toString());
    }

    private File getManifestFile(String ISBN) {
        // One manifest per ISBN, shared by all of its entries.
        return new File(mReadAndRecordFolder + File.separator + ISBN + File.separator + "manifest.json");
    }

    private boolean spaceAvailable() {
        File recordingsDir = new File(mReadAndRecordFolder);
        // True when the root does not exist yet; otherwise the available space that DeviceUtils
        // reports for the root must exceed 5242800.
        return !recordingsDir.exists() ||
                DeviceUtils.getAvailableSpace(recordingsDir.getAbsolutePath())
                        > 5242800L;
    }

    public static interface RecordingTimeoutHandler {
    }

    public static interface UnpackingCompleteHandler {
    }

    public static interface PackagingCompleteHandler {
    }

    public static interface RecordingErrorHandler {
        /**
         * Called from the recorder listener with a title and message when the duration limit is
         * reached or the recorder reports an error.
         */
        public void onRecordingError(String title, String message);
    }

    public static interface RecordingCompleteHandler {
        /**
         * Called at the end of a successful stopRecording, after the page is added to the manifest
         * and the scan broadcast is sent.
         */
        public void onRecordingComplete();
    }
}
