/*
 * Records and plays per-page narration for the current book and keeps the recordings manifest in
 * step. The constructor loads the manifest and makes sure the current profile has an entry,
 * creating an empty one in memory when needed. startRecording() writes the current page to
 * <page>.m4a in the profile's folder. stopRecording() then adds that name to the profile's list,
 * sorts the list by page number and saves the whole manifest. Playback uses a separate MediaPlayer
 * for the current or next page of any profile. Helpers find the first page that still has no
 * recording.
 */
package com.bn.nook.reader.epub3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.profile.Profile;
import app.audio.records.AudioRecords;
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Stores one audio file per page and profile under the recordings folder:
 * <productId>/<profileId>/<page>.m4a. A manifest.json in the product folder lists
 * them.
 */
public class RecordController {
    public static final String TAG = "RecordController";
    private Context mContext;
    private CommonReaderInterface mReaderInterface;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private AudioRecords mAudioRecords;
    /**
     * Entry of the current profile inside mAudioRecords. Changes to it are saved together with all
     * the other entries by updateManifest().
     */
    private AudioRecords.RecordingEntry mProfileRecords;
    private String mCurrentProfileId;
    private boolean mIsRecording = false;
    private boolean mIsPlaying = false;
    /**
     * Set by startRecording() and read by updateManifest(). It stays set after a failed start or
     * stop.
     */
    private String mCurrentRecordFileName;

    public RecordController(Context context, CommonReaderInterface readerInterface) {
        mContext = context;
        mReaderInterface = readerInterface;
        loadAudioInfo();
    }

    private void loadAudioInfo() {
        mCurrentProfileId = "" + mReaderInterface.getCurrentProfileInfo().getId();
        // Loads from the product folder; getManifestPath() names manifest.json in that same
        // folder, which is where updateManifest() writes.
        mAudioRecords = AudioRecords.load(mContext, getBookFolderPath());

        mProfileRecords = AudioRecords.findByProfileId(mAudioRecords, mReaderInterface.getCurrentProfileInfo().getId());
        if(mProfileRecords == null) {
            // The new entry goes into the in-memory list only and reaches disk on the next
            // stopRecording().
            mProfileRecords = newEmptyProfileRecords();
            mAudioRecords.getEntries().add(mProfileRecords);
        }
    }

    public boolean hasUserAudioRecords() {
        boolean hasAudio = false;
        ArrayList<AudioRecords.RecordingEntry> profileRecordsList = mAudioRecords.getEntries();
        if (profileRecordsList.size() == 0) {
            hasAudio = false;
        } else {
            // Every profile is checked, not just the current one: any entry with at least one file
            // counts.
            for (AudioRecords.RecordingEntry profileRecord : profileRecordsList) {
                if (profileRecord.audioFileNames.size() > 0) {
                    hasAudio = true;
                    break;
                }
            }
        }
        return hasAudio;
    }

    private AudioRecords.RecordingEntry newEmptyProfileRecords() {
        Profile.ProfileInfo profile = mReaderInterface.getCurrentProfileInfo();
        // Id and name come from the current profile, -1 fills the numeric field, and the last
        // field is the creation time in Unix seconds.
        return new AudioRecords.RecordingEntry("" + profile.getId(),
                new ArrayList<String>(), profile.firstName, -1, "" + System.currentTimeMillis()/1000L);
    }

    public AudioRecords.RecordingEntry getCurrentProfileRecords() {
        return mProfileRecords;
    }

    private String getManifestPath() {
        return AudioRecords.getRecordingsDir(mContext) + File.separator + mReaderInterface.getProductID()
                + File.separator + "manifest.json";
    }

    public boolean startRecording() {
        // The profile folder must exist before MediaRecorder opens its output file.
        createDirectory();
        mRecorder = new MediaRecorder();
        // The setter order follows MediaRecorder's state machine: audio source, then output
        // format, then output file and encoder, and prepare() only after all of them.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(getCurrentPagePath(mCurrentProfileId));
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // The bare file name, such as "7.m4a" for page 7, matches the file part of the output path
        // set above.
        mCurrentRecordFileName = mReaderInterface.getCurrentPageNumber() + ".m4a";
        try {
            mRecorder.prepare();
            mRecorder.start();
            mIsRecording = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "recorder failed: " + e);
            mRecorder.release();
            mRecorder = null;
            return false;
        }
    }

    public void stopRecording() {
        if (mRecorder != null && mIsRecording) {
            try {
                // stop() can throw, for example when no audio was captured after start(). The
                // recorder is still released and the manifest is still updated.
                mRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "stopRecorder failed: " + e);
            } finally {
                try {
                    mRecorder.release();
                } catch (Exception e) {
                    // release failure is ignored
                }
            }
            mRecorder = null;
            mIsRecording = false;
            updateManifest();
        }
    }

    private void updateManifest() {
        // Duplicate names are skipped, so recording a page again overwrites the file but does not
        // change the list.
        if(!TextUtils.isEmpty(mCurrentRecordFileName)
                && !mProfileRecords.audioFileNames.contains(mCurrentRecordFileName)) {
            mProfileRecords.audioFileNames.add(mCurrentRecordFileName);
        }

        // sort audioFileList by page number in ascending order
        Collections.sort(mProfileRecords.audioFileNames, new Comparator<String>() {
            @Override
            public int compare(String fileName1, String fileName2) {
                // The comparison uses the number before the first dot, so "9.m4a" sorts before
                // "10.m4a" although string order would put it after. A name without a dot, or with
                // a non-numeric prefix, throws.
                int index = fileName1.indexOf(".");
                String page1 = fileName1.substring(0, index);
                index = fileName2.indexOf(".");
                String page2 = fileName2.substring(0, index);
                return Integer.parseInt(page1) - Integer.parseInt(page2);
            }
        });

        // Saves every profile's entry, not just the current one.
        AudioRecords.save(mAudioRecords, getManifestPath());
    }

    public void startPlaying(AudioRecords.RecordingEntry profileRecords, boolean isNextPageAudio, MediaPlayer.OnCompletionListener completionListener) {
        mPlayer = new MediaPlayer();
        try {
            // The next page is the current page + 1, so on page 7 this plays 8.m4a. The folder is
            // that of the given profile, which need not be the current one.
            String path = isNextPageAudio ? getNextPagePath(profileRecords.profileId)
                    : getCurrentPagePath(profileRecords.profileId);
            mPlayer.setDataSource(path);
            // prepare() is synchronous, so start() can follow right away. Only IOException is
            // caught here.
            mPlayer.prepare();
            if (completionListener != null) {
                mPlayer.setOnCompletionListener(completionListener);
            }
            mPlayer.start();
            mIsPlaying = true;

        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            mPlayer.release();
            mPlayer = null;
            mIsPlaying = false;
        }
    }

    public void stopPlaying() {
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        // The fields are cleared even when there is no player, so isPaused() and isPlaying() both
        // return false afterwards.
        mPlayer = null;
        mIsPlaying = false;
    }

    public void pausePlaying() {
        if(mPlayer != null) {
            mPlayer.pause();
            mIsPlaying = false;
        }
    }

    public void resumePlaying() {
        if(mPlayer != null) {
            mPlayer.start();
            mIsPlaying = true;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /** A page's recording is loaded and paused. */
    public boolean isPaused() {
        return mPlayer != null && !mIsPlaying;
    }

    /** Pages can be recorded: the device has a microphone. */
    public boolean isAvailable() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    private String getCurrentPagePath(String profileId) {
        return getBookFolderPath() + File.separator + profileId + File.separator
                + mReaderInterface.getCurrentPageNumber() + ".m4a";
    }

    private String getNextPagePath(String profileId) {
        return getBookFolderPath() + File.separator + profileId + File.separator
                + (mReaderInterface.getCurrentPageNumber() + 1) + ".m4a";
    }

    private void createDirectory() {
        String path = getBookFolderPath() + File.separator + mCurrentProfileId;
        if(!new File(path).exists()) {
            // mkdirs also creates the product folder above the profile folder when it is missing.
            new File(path).mkdirs();
        }
    }

    public String getBookFolderPath() {
        return AudioRecords.getRecordingsDir(mContext) + File.separator + mReaderInterface.getProductID();
    }

    public int getFirstUnrecordedPage() {
        if (mProfileRecords == null) {
            return -1;
        }

        // These are the page numbers of the current profile's recorded files.
        int[] recordedPages = AudioRecords.toAudioIds(mProfileRecords);

        // Pages are numbered from 1 to the total page count. For example, recorded pages {1, 2, 4}
        // with 5 pages give 3, and the result is -1 when every page has a recording.
        for (int i=1; i<=mReaderInterface.getTotalPageCount(); i++) {
            boolean isUnrecorded = true;
            for(int j=0; j<recordedPages.length; ++j) {
                if(recordedPages[j] == i) {
                    isUnrecorded = false;
                    break;
                }
            }
            if(isUnrecorded) {
                return i;
            }
        }
        return -1;
    }

    public boolean showResumeDialog() {
        int unrecordedPage = getFirstUnrecordedPage();
        // -1 means nothing is left to record. Otherwise, with first unrecorded page 3, current
        // page 3 gives false and current page 5 gives true.
        if (unrecordedPage < 1) {
            return false;
        }

        if (unrecordedPage != mReaderInterface.getCurrentPageNumber()) {
            return true;
        } else {
            return false;
        }
    }
}
