/*
 * Contract for storing annotations keyed by a book's ean: add one with a current offset and get
 * its Uri back, list a book's annotations as a Vector, or update one.
 */
package app.provider;

import android.net.Uri;

import java.util.Vector;

public interface AnnotationsStore
{
	Uri addAnnotation(String ean, Annotation a, int currentOffset);
	Vector<Annotation> getAnnotations(String ean);
	void updateAnnotation(String ean, Annotation a);
	/**
	 * One annotation: its content, its sync marks (dirty, deleted, synced) and a start and end
	 * span.
	 */
	interface Annotation
	{
		String getUuid();
		String getPageRef();
		String getAnchor();
		String getText();
		int getType();
		int getColor();
		String getNote();
		String getCreated();
		long getModified();
		String getBookId();
		void markSynced();
		boolean isDirty();
		boolean isDeleted();
		long getId();
		long getStart();
		long getEnd();

		void setPosition(long position);
		void setAnchor(String s);
		void setText(String s);
		void setColor(int c);
		void setType(int t);

	}
}
