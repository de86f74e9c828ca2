package com.bn.nook.reader.lib.ui.scrubber;

/**
 * Supplies page labels and reading direction to the table of contents.
 */
public interface TocAdapter$BookInformationInterface {
  public String getPageNumber(int position);
  
  public boolean isRightToLeft();
}
