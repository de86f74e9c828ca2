/*
 * Scans a recordings directory into per-profile entries and writes them out as JSON. load starts
 * from create's empty list and turns each subdirectory whose name parses as a long into a
 * RecordingEntry. Each entry is titled with that profile's name and filled with the files
 * listAudioFileNames accepts. findByProfileId and toAudioIds read entries back, and save walks
 * them through writeEntries and writeStringArray into one JSON object.
 */
package app.audio.records;

import android.content.Context;
import android.os.Environment;
import android.util.JsonWriter;

import app.model.ProfileHelper;

import com.bn.nook.cloud.iface.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import com.bn.nook.util.ActivityHelper;


public class AudioRecords {
  /**
   * Holds RecordingEntry objects in scan order. Only create assigns it, and the private
   * constructor makes create, or load through it, the only way to get an instance.
   */
  private ArrayList entries;

  private AudioRecords() {}

  /**
   * One recording directory. profileId is the directory name as text, and audioFileNames holds
   * bare file names, not paths. load sets imageId to -1 and timestamp to an empty string.
   */
  public static class RecordingEntry {
    public String profileId;
    public ArrayList audioFileNames;
    public String title;
    public int imageId;
    public String timestamp;

    public RecordingEntry(
        String profileId, ArrayList<String> audioFileNames, String title, int imageId, String timestamp) {
      this.profileId = profileId;
      this.audioFileNames = audioFileNames;
      this.title = title;
      this.imageId = imageId;
      this.timestamp = timestamp;
    }

    /**
     * Looks only for the exact name id + ".m4a". So 7 matches "7.m4a" but not "07.m4a" or "7.mp3",
     * even though listAudioFileNames keeps those.
     */
    public boolean containsAudioFile(int audioFileId) {
      String fn = audioFileId + ".m4a";
      Iterator<String> iterator = this.audioFileNames.iterator();
      while (iterator.hasNext()) {
        String afn = iterator.next();
        if (fn.equals(afn)) return true;
      }
      return false;
    }
  }

  /**
   * A missing directory is skipped, as are plain files at its top level and subdirectories whose
   * names don't parse as a long, such as "tmp". The result can be empty but is never null.
   */
  public static AudioRecords load(Context context, String audioRecordsDir) {
    AudioRecords audioRecords = AudioRecords.create();
    File recordDir = new File(audioRecordsDir);
    if (recordDir.exists()) {
      File[] recordings = recordDir.listFiles();
      if (recordings != null) {
        for (int i = 0; i < recordings.length; i++) {
          if (recordings[i].isDirectory()) {
            try {
              // each subdirectory is named after a profile ID
              String bookTitle =
                  ProfileHelper.getProfile(context, Long.parseLong(recordings[i].getName())).name;
              ArrayList<String> audioFileList = listAudioFileNames(recordings[i]);
              int imageId = -1;
              String timeStamp = "";
              RecordingEntry entry =
                  new RecordingEntry(recordings[i].getName(), audioFileList, bookTitle, imageId, timeStamp);
              audioRecords.entries.add(entry);
            } catch (NumberFormatException nfe) {
              // ignore: not a profile ID directory
            }
          }
        }
      }
    }
    return audioRecords;
  }

  /**
   * Keeps a file when the text before its first dot parses as an int, whatever the extension.
   * "12.m4a" and "1.2.m4a" stay, while "notes.txt" and "README" are dropped. The order is whatever
   * listFiles returns.
   */
  private static ArrayList<String> listAudioFileNames(File recordingDir) {
    File[] list = recordingDir.listFiles();
    ArrayList<String> fileNames = new ArrayList<String>();
    for (int i = 0; i < list.length; i++) {
      String fileName = list[i].getName();
      int dotIndex = fileName.indexOf(".");
      if (dotIndex < 0) continue;
      String idText = fileName.substring(0, dotIndex);
      try {
        Integer.parseInt(idText);
        fileNames.add(fileName);
      } catch (NumberFormatException nfe) {
        // not an audio file
      }
    }
    return fileNames;
  }

  /**
   * The result is index-aligned with audioFileNames, so ["12.m4a", "3.m4a"] gives {12, 3}. A name
   * whose prefix doesn't parse leaves 0 at its index.
   */
  public static int[] toAudioIds(AudioRecords.RecordingEntry entry) {
    int audioFileCount = entry.audioFileNames.size();
    int[] audioIds = new int[audioFileCount];
    for (int i = 0; i < audioFileCount; i++) {
      String fileName = (String) entry.audioFileNames.get(i);
      int dotIndex = fileName.indexOf(".");
      String idText = fileName.substring(0, dotIndex);
      try {
        int id = Integer.parseInt(idText);
        audioIds[i] = id;
      } catch (NumberFormatException nfe) {
        // not an audio file
      }
    }
    return audioIds;
  }

  public static RecordingEntry findByProfileId(AudioRecords audioRecords, long profileId) {
    Iterator<AudioRecords.RecordingEntry> iterator = audioRecords.entries.iterator();
    while (iterator.hasNext()) {
      AudioRecords.RecordingEntry profileEntry = iterator.next();
      // Compares as text. A directory named "007" is accepted by Long.parseLong in load but is not
      // found for profileId 7, whose string is "7". The first match wins, and no match returns
      // null.
      if (profileEntry.profileId.equals("" + profileId)) {
        return profileEntry;
      }
    }
    return null;
  }

  /**
   * A simple helper to lookup the absolute path of recordings folder for the given app context.
   *
   * @param context The context to lookup against.
   * @return The absolute path.
   */
  public static String getRecordingsDir(Context context) {
    // Internal storage yields <app files dir>/<environment directory name>/MyRecordings. Otherwise
    // the same subfolder sits under the public external directory of that name.
    if (ActivityHelper.useInternalStorage()) {
      return context.getFilesDir().getAbsolutePath()
          + "/"
          + com.bn.os.Environment.getNookDirectory()
          + "/"
          + "MyRecordings";
    }
    return Environment.getExternalStoragePublicDirectory(
            com.bn.os.Environment.getNookDirectory())
        + "/"
        + "MyRecordings";
  }

  public static AudioRecords create() {
    AudioRecords audioRecords = new AudioRecords();
    audioRecords.entries = new ArrayList<AudioRecords.RecordingEntry>();
    return audioRecords;
  }

  public static void deleteRecursively(String path) {
    File f = new File(path);
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      // Children go first because File.delete removes a directory only when it is empty. Every
      // delete result is ignored.
      for (File child : files) deleteRecursively(child.getPath());
    }
    f.delete();
  }

  public static void writeStringArray(JsonWriter out, ArrayList<String> names)
      throws IOException {
    out.beginArray();
    Iterator<String> iterator = names.iterator();
    while (iterator.hasNext()) {
      String name = iterator.next();
      out.value(name);
    }
    out.endArray();
  }

  /**
   * Writes {"version": "1.0", "entries": [...]}, with entries null when the list is null or empty.
   * Any exception is logged and swallowed, so callers can't tell whether the file was written.
   */
  public static void save(AudioRecords audioRecords, String audioRecordsPathName) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(audioRecordsPathName);
      JsonWriter writer =
          new JsonWriter(
              new OutputStreamWriter(fos, "UTF-8"));
      writer.setIndent("  ");
      writer.beginObject();
      writer.name("version").value("1.0");
      if (audioRecords.getEntries() != null && audioRecords.getEntries().size() > 0) {
        writer.name("entries");
        writeEntries(writer, audioRecords.getEntries());
      } else writer.name("entries").nullValue();
      writer.endObject();
      writer.close();
    } catch (Exception x) {
      Log.e("AudioRecords", "write JSON failed: " + x);
    } finally {
      if (fos != null) {
        try {
          // Closing the JsonWriter already closes fos through the stream writer. This second close
          // covers the paths where an exception skipped that close.
          fos.close();
        } catch (IOException e) {
          // already closed or unable to close
        }
      }
    }
  }

  /**
   * Each entry becomes an object with profileID, title, img, timestamp and audioFileList. An empty
   * or null file list is written as null rather than [].
   */
  public static void writeEntries(JsonWriter out, ArrayList<AudioRecords.RecordingEntry> entries)
      throws IOException {
    out.beginArray();
    Iterator<AudioRecords.RecordingEntry> iterator = entries.iterator();
    while (iterator.hasNext()) {
      AudioRecords.RecordingEntry entry = iterator.next();
      out.beginObject();
      out.name("profileID").value(entry.profileId);
      out.name("title").value(entry.title);
      out.name("img").value(entry.imageId);
      out.name("timestamp").value(entry.timestamp);
      if (entry.audioFileNames != null && entry.audioFileNames.size() > 0) {
        out.name("audioFileList");
        writeStringArray(out, entry.audioFileNames);
      } else out.name("audioFileList").nullValue();
      out.endObject();
    }
    out.endArray();
  }

  /**
   * Returns the live list, so changes made through it show up in later finds and saves.
   */
  public ArrayList<AudioRecords.RecordingEntry> getEntries() {
    return entries;
  }
}
