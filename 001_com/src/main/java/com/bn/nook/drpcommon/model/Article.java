/*
 * Holds the text details of one article (title, byline, summary, an HTML reference and an id) plus
 * a list of page numbers. The page list is created empty and getPages hands out that same list
 * rather than a copy, so callers fill it in place. toString prints only the id, summary and title.
 */
package com.bn.nook.drpcommon.model;

import java.util.ArrayList;
import java.util.List;

public class Article 
{
    /**
     * Starts empty from the constructor and is never replaced, so the list returned by getPages
     * stays valid for the object's lifetime.
     */
    private List<Integer> mArticlePages;   // article pages
    
    private String mByline;
    private String mSummary;
    private String mTitle;
    private String mHTMLRef;           // reference to the HTML file
    
    private String mArticleId;
    
    public Article()
    {
        mArticlePages = new ArrayList<Integer>();
    }
    
    public String getByline()
    {
        return mByline;
    }
    
    public List<Integer> getPages()   { return mArticlePages; }
    
    public String getRef() { return mHTMLRef;}
    
    public String getSummary()
    {
        return mSummary;
    }
    
    public String getTitle()
    {
        return mTitle;
    }
    
    public void setArticleId(String articleId) { mArticleId = articleId;}
    
    public void setByline(String byline)
    {
        mByline = byline;
    }
    
    public void setRef(String ref) { mHTMLRef = ref; }
    
    public void setSummary(String summary)
    {
        mSummary = summary;
    }
    
    public void setTitle(String title)
    {
        mTitle = title;
    }
    
    @Override
    public String toString()
    {
        return " Article " + mArticleId + 
               " Summary " + mSummary + " title " + mTitle;
    }
}
