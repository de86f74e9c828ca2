/*
 * Content URIs for annotations, all under one authority: the base path, a client path, and sync
 * paths for incoming data, acknowledgements and outgoing adds, updates and deletes.
 */
package app.provider;

import android.net.Uri;

/**
 * Holds only static constants, and being abstract it cannot be instantiated directly.
 */
public abstract class AnnotationsContract
{
	/**
	 * Each Uri is parsed once, when the class is initialized.
	 */
	public static final Uri annotationsUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations");
	public static final Uri annotationsClientUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations/client");
	public static final Uri annotationsSyncInUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations/syncin");
	public static final Uri annotationsSyncAckUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations/syncack");
	public static final Uri annotationsSyncOutAddsUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations/syncoutadds");
	public static final Uri annotationsSyncOutUpdatesUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations/syncoutupdates");
	public static final Uri annotationsSyncOutDeletesUri = Uri.parse("content://com.lorvoro.app.lib.providers.nookdata/annotations/syncoutdeletes");
}
