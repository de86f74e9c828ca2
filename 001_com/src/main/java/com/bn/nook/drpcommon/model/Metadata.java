/*
 * Holds a fixed array of seven strings, all null until assigned.
 */
package com.bn.nook.drpcommon.model;

public class Metadata {
    
    public String[] mBNMeta = new String[7];
}
