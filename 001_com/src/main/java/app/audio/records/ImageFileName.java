/*
 * Builds a name from book name, id string and image id, so ("B", "42", 3) gives "B42_3.jpg". That
 * same name is returned as file name, image and thumbnail, and the description is null.
 */
package app.audio.records;

import reader.state.SpineEntry;

public class ImageFileName implements SpineEntry, com.bn.nook.reader.lib.model.IThumbPage {
  String fileName;

  public ImageFileName(String bookName, String idString, int imageId) {
    this.fileName = bookName + idString + "_" + imageId + ".jpg";
  }

  @Override
  public String getFileName() {
    return this.fileName;
  }

  /** The page's saved thumbnail is its image. */
  @Override
  public String getImage() {
    return this.fileName;
  }

  @Override
  public String getThumbnail() {
    return this.fileName;
  }

  @Override
  public String getDescription() {
    return null;
  }
}
