package com.bn.nook.reader.model;

/**
 * A data structure to hold a copy of the metadata in the
 * currently opened book.
 *
 */
public class Metadata {

  /**
   * Default constructor.
   */
  public Metadata() {

  }

  /**
   * Array of metadata for an open book.
   */
  public String[] mBNMeta = new String[7];
}
