/*
 * Holds one parsed publication: its display name, formatted date, archive path, masthead path and
 * an ordered list of sections, each holding its articles. The setters are protected, so only
 * classes in this package, such as the loader, fill it in, while the getters let readers use it.
 * The sections list is stored as the same reference it was given.
 */
package com.lorvoro.lib.newspaper;

import android.text.Spanned;

import java.util.List;

public class PublicationData {
    private String mDate;
    private String mMastHead;
    private String mEpub;
    private Spanned mName;
    private List<Section> mSectionsList;
    
    public String getDate() {
        return mDate;
    }
    
    public String getMastHead() {
        return mMastHead;
    }
    
    public List<Section> getSectionsList() {
        return mSectionsList;
    }
    
    /**
     * Writes the name, date and archive path, then a dashed rule, then one tab-indented line per
     * section; the sections list must already be set.
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append(mName);
        builder.append("\n");
        builder.append(mDate);
        builder.append("\n");
        builder.append(mEpub);
        builder.append("\n");
        builder.append("--------------------------");
        builder.append("\n");
        for(int i=0; i< mSectionsList.size(); ++i){
            builder.append("\t");
            builder.append(mSectionsList.get(i));
            builder.append("\n");
        }
        return builder.toString();
    }
    
    protected void setDate(String date){
        mDate = date;
    }
    
    protected void setEpub(String epub){
        mEpub = epub;
    }
    
    protected void setMastHead(String masthead){
        mMastHead = masthead;
    }
    
    protected void setName(Spanned name){
        mName = name;
    }
    protected void setSectionsList(List<Section> sections){
        mSectionsList = sections;
    }

    /**
     * Scans sections in order and returns the index of the first one holding an article whose href
     * equals the given one, or -1 if none does; for example, with sections [A: a1, a2] and [B:
     * b1], the href of b1 gives 1.
     */
    public int getSectionForArticile(String articleHref) 
    {
        for (int i=0; i<mSectionsList.size(); i++) {
            List<Article> articles = mSectionsList.get(i).articles;
            
            for (Article article : articles) {
                if (article.href.equals(articleHref)) {
                    return i;
                }
            }
        }
        
        return -1;
    }

    public void setDrp(boolean b) {
    }    
    
    public static class Article {
        public Spanned headline;
        public Spanned summary;
        public Spanned byline;
        public Spanned image_credit;
        public String thumbnail;
        public String href;
        
        public String toString() { return headline.toString(); }
    }
    
    public static class Section {
        public Spanned title;
        public List<Article> articles;
        
        /**
         * Falls back to the default object text when the section has no title.
         */
        public String toString() { 
            if (title != null)
                return title.toString(); 
            
            return super.toString();
        }
    }
}
