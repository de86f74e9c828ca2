/*
 * Keeps a JSON manifest of recordings in a file. The manifest is an object with an entries array,
 * and each entry holds uuid, packageName, title, img, timestamp, complete and an audioFileList
 * whose slot n-1 names the file n.m4a. The constructor writes an empty manifest when the file is
 * empty. Otherwise it reconciles the entries with the folders beside the file through
 * cleanAndSync, which also sorts them newest first. Every changing method edits the JSON in memory
 * and then rewrites the whole file through save, and all lookups go through getEntryIndex, which
 * matches the uuid string.
 */
package com.lorvoro.fava.model;

import com.bn.nook.cloud.iface.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadAndRecordManifest
{
  private static final String TAG = ReadAndRecordManifest.class.getSimpleName();
  private JSONObject data;
  private File fileRef;

  public ReadAndRecordManifest(File file)
    throws IOException, JSONException
  {
    BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(file));
    try {
    // available() is taken as the whole file size and read in one call; a zero-length file gives a
    // fresh manifest with an empty entries array, which is saved at once.
    int fileSize = bufferedInput.available();
    fileRef = file;

    if (fileSize > 0) {
      byte[] buffer = new byte[fileSize];
      bufferedInput.read(buffer, 0, fileSize);

      // Bytes are decoded with the platform default charset, the same one save uses in getBytes.
      String jsonString = new String(buffer);
      data = new JSONObject(jsonString);
      cleanAndSync();
    }
    else
    {
      data = new JSONObject();
      data.put("entries", new JSONArray());
      save();
    }

    } finally {
      bufferedInput.close();
    }
  }

  public JSONArray getEntries() throws JSONException {
    if (data.has("entries")) {
      return data.getJSONArray("entries");
    }
    // A manifest without entries yields a new empty array, which is not stored in data.
    return new JSONArray();
  }

  public void createEntry(UUID uuid) throws JSONException, IOException {
    JSONObject newEntry = new JSONObject();
    newEntry.put("img", "avatar0");
    newEntry.put("title", "My Recording");
    // packageName is the uuid text, so the entry's folder beside the manifest file is named after
    // its uuid.
    newEntry.put("packageName", "" + uuid);
    newEntry.put("uuid", uuid.toString());
    newEntry.put("timestamp", new Date().getTime());

    // New entries start incomplete with no recordings; finalize later marks them complete.
    newEntry.put("complete", false);

    newEntry.put("audioFileList", new JSONArray());

    data.getJSONArray("entries").put(newEntry);
    save();
  }

  public void removeEntry(UUID uuid) throws JSONException, IOException {
    JSONArray entries = data.getJSONArray("entries");
    JSONArray edittedEntries = new JSONArray();
    // An unknown uuid gives index -1, which matches no position, so every entry is kept and the
    // file is rewritten unchanged.
    int indexToRemove = getEntryIndex(uuid);
    int length = entries.length();
    for (int i = 0; i < length; i++) {
      if (i != indexToRemove)
        edittedEntries.put(entries.getJSONObject(i));
    }
    data.put("entries", edittedEntries);
    save();
  }

  /**
   * The parameters differ from Object.finalize, so this is an overload that the garbage collector
   * never calls. An unknown uuid gives index -1, and getJSONObject(-1) then throws JSONException.
   */
  public void finalize(UUID uuid, String title, String img) throws JSONException, IOException {
    int indexToEdit = getEntryIndex(uuid);
    JSONObject entry = data.getJSONArray("entries").getJSONObject(indexToEdit);
    entry.put("title", title);
    entry.put("img", img);
    entry.put("complete", true);

    save();
  }

  public void addRecording(UUID uuid, int articleNumber) throws JSONException, IOException {
    int indexToEdit = getEntryIndex(uuid);
    JSONObject entry = data.getJSONArray("entries").getJSONObject(indexToEdit);
    JSONArray audioFileList = entry.getJSONArray("audioFileList");
    // Article numbers start at 1 and map to slot n-1, and org.json pads with nulls, so adding
    // article 3 to an empty list gives [null, null, "3.m4a"].
    audioFileList.put(articleNumber - 1, Integer.toString(articleNumber) + ".m4a");

    save();
  }

  public String getRecording(UUID uuid, int articleNumber) throws JSONException {
    int indexToGet = getEntryIndex(uuid);
    JSONObject entry = data.getJSONArray("entries").getJSONObject(indexToGet);
    JSONArray audioFileList = entry.getJSONArray("audioFileList");
    // isNull is also true past the end of the list, so an article beyond it returns null instead
    // of throwing.
    if (audioFileList.isNull(articleNumber - 1)) {
      return null;
    }
    return audioFileList.getString(articleNumber - 1);
  }

  public int getNumRecordings(UUID uuid)
    throws JSONException
  {
    int indexToGet = getEntryIndex(uuid);
    JSONObject entry = data.getJSONArray("entries").getJSONObject(indexToGet);
    JSONArray audioFileList = entry.getJSONArray("audioFileList");
    // Counts slots, including null ones, so after adding only article 3 it returns 3.
    return audioFileList.length();
  }

  private int getEntryIndex(UUID uuid) throws JSONException {
    // -1 means no match; callers that index with it get a JSONException from getJSONObject.
    if (data == null) {
      return -1;
    }
    JSONArray entries = data.getJSONArray("entries");
    int length = entries.length();
    for (int i = 0; i < length; i++) {
      String uuidInJson = entries.getJSONObject(i).getString("uuid");
      if (uuidInJson.equals(uuid.toString()))
      {
        return i;
      }
    }
    return -1;
  }

  private void save() throws IOException {
    // FileOutputStream truncates the file, so each save replaces it with the full current JSON.
    BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(fileRef));

    String jsonString = data.toString();
    byte[] buffer = jsonString.getBytes();

    bufferedOutput.write(buffer);
    bufferedOutput.flush();
    bufferedOutput.close();
  }

  private void cleanAndSync() throws IOException, JSONException
  {
    Log.i(TAG, "cleanAndSync");
    JSONArray entries = getEntries();
    int length = entries.length();
    for (int i = 0; i < length; i++) {
      JSONObject entry = entries.getJSONObject(i);
      // Recordings live in a folder named by packageName next to the manifest file, and an entry
      // without that folder is dropped.
      File bookRoot = new File(fileRef.getParent() + File.separatorChar + entry.getString("packageName"));
      UUID uuid = UUID.fromString(entry.getString("uuid"));
      if (!bookRoot.exists()) {
          removeEntry(uuid);
      }
      else {
        int numRecordings = getNumRecordings(UUID.fromString(entry.getString("uuid")));
        for (int j = 1; j <= numRecordings; j++) {
          String recording = getRecording(uuid, j);

          if (recording == null)
          {
            continue;
          }
          File file = new File(bookRoot.getAbsolutePath() + File.separatorChar + recording);

          // A slot naming a file that is no longer on disk is cleared to null but kept, so later
          // article numbers keep their positions.
          if (!file.exists())
          {
            JSONArray audioFileList = entry.getJSONArray("audioFileList");
            audioFileList.put(j - 1, null);
          }
        }

        // Any .m4a file on disk that has no slot is then added back, and the number before .m4a
        // picks the slot, so 2.m4a fills slot 1. A name whose prefix is not an integer makes
        // parseInt throw NumberFormatException.
        File[] files = bookRoot.listFiles(new FileFilter()
        {
          public boolean accept(File pathname) {
            return pathname.getName().contains(".m4a");
          }
        });
        for (File file : files)
        {
          String filename = file.getName();
          int articleNumber = Integer.parseInt(filename.substring(0, filename.indexOf(".m4a")));
          String recording = getRecording(uuid, articleNumber);
          if (recording == null)
          {
            JSONArray audioFileList = entry.getJSONArray("audioFileList");
            audioFileList.put(articleNumber - 1, filename);
            Log.w(TAG, "cleanAndSync: " + filename + " is missing");
          }
        }
      }
    }

    // Sorting and saving run even when nothing changed, so every load of a non-empty file rewrites
    // it.
    sortEntries();
    save();
  }

  /**
   * Insertion sort with the newest timestamp first: each entry goes after all sorted entries with
   * an equal or later timestamp, so ties keep their order. Timestamps 5, 9, 7 end up as 9, 7, 5.
   */
  private void sortEntries() throws IOException, JSONException
  {
    JSONArray entries = getEntries();
    JSONArray sortedEntries = new JSONArray();
    int length = entries.length();
    for (int i = 0; i < length; i++) {
      JSONObject entry = entries.getJSONObject(i);

      long timestamp = entry.getLong("timestamp");

      int newIndex = 0;
      int finalSize = sortedEntries.length();
      for (int j = 0; (j < finalSize) && (sortedEntries.getJSONObject(j).getLong("timestamp") >= timestamp); 
        j++)
      {
        newIndex++;
      }

      // Shifts the entries from newIndex onward one place to the right to open the slot for the
      // new entry.
      for (int j = finalSize - 1; j >= newIndex; j--) {
        sortedEntries.put(j + 1, sortedEntries.getJSONObject(j));
      }

      sortedEntries.put(newIndex, entry);
    }

    data.put("entries", sortedEntries);
  }
}
