/*
 * Empty abstract base type that declares no members for subclasses.
 */
package com.bn.nook.drpcommon.views;

public abstract class AbstractArticleHost {
}
