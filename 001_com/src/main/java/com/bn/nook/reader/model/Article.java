/*
 * Holds one article's id, byline, summary, title and content reference through plain getters and
 * setters, plus a list of page numbers that starts empty and is filled through getPages.
 */
package com.bn.nook.reader.model;

import java.util.ArrayList;
import java.util.List;

public class Article {

  private List<Integer> mArticlePages = new ArrayList<Integer>();
  private String mArticleId;
  private String mByline;
  private String mHTMLRef;
  private String mSummary;
  private String mTitle;

  public Article() {}

  public String getByline() {
    return mByline;
  }

  /**
   * Returns the live list, not a copy, so callers add or remove page numbers through it; there is
   * no setter for the list.
   */
  public List<Integer> getPages() {
    return mArticlePages;
  }

  public String getRef() {
    return mHTMLRef;
  }

  public String getSummary() {
    return mSummary;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getArticleId() {
    return mArticleId;
  }

  public void setArticleId(String articleId) {
    mArticleId = articleId;
  }

  public void setByline(String byline) {
    mByline = byline;
  }

  public void setRef(String href) {
    mHTMLRef = href;
  }

  public void setSummary(String summary) {
    mSummary = summary;
  }

  public void setTitle(String trimmedTitle) {
    mTitle = trimmedTitle;
  }

  /**
   * Leaves out byline, reference and pages; any unset field prints as null.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(" Article ");
    sb.append(mArticleId);
    sb.append(" Summary ");
    sb.append(mSummary);
    sb.append(" title ");
    sb.append(mTitle);
    return sb.toString();
  }
}
