/*
 * When parsed with Gson, as Utils.createFromJson does, the list is filled from the answer's
 * "comments" array by field name, and is null if the key is absent.
 */
package com.adobe.core.webapis.adapter;

import com.adobe.core.entity.CommentItem;

import java.util.List;

/**
 * The answer to comments/getForGame: the game's comments.
 */
public class CommentItemAdapter {
	private List<CommentItem> comments;

	public List<CommentItem> getComments() {
		return comments;
	}

	public void setComments(List<CommentItem> comments) {
		this.comments = comments;
	}
}
