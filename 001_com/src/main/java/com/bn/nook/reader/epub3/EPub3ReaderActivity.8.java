package com.bn.nook.reader.epub3;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.util.Callbacks;
import com.lorvoro.app.BaseAppCompatActivity;

import g3.PageNavigationCallback;
import g3.ReaderCallbacks;

import app.audio.records.RenditionConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.nook.sdk.android.ManifestItem;
import org.readium.nook.sdk.android.SpineItem;
import org.readium.nook.sdk.android.components.navigation.NavigationElement;
import org.readium.nook.sdk.android.components.navigation.NavigationPoint;
import org.readium.nook.sdk.android.launcher.model.OpenPageRequest;
import org.readium.nook.sdk.android.launcher.model.Page;
import org.readium.nook.sdk.android.launcher.util.EpubServer;

import t3.BookmarkItem;
import t3.TocEntry;

import w3.PageNavigator;

import reader.state.SpineEntry;

import app.lrp.Bookmark;

/**
 * Activity that shows an EPUB 3 book in a WebView, serving book content and reader scripts through
 * its own WebViewClient and driving page navigation and bookmarks.
 */
public class EPub3ReaderActivity extends BaseAppCompatActivity
		implements PageNavigator, PageNavigationCallback, Callbacks {

	private ContentObserver contentObserver;
	private TableOfContentView tableOfContentView;
	private EPub3WebView webView;
	private RenditionConfig pageController;
	private EpubServer epubServer;
	private List spineItems2;
	private Point displaySize;
	public EPub3ReaderReceiver receiver = new EPub3ReaderReceiver(this);
	private float brightness = -1.0F;
	private boolean launchFromWidget = false;
	private boolean isTocLoaded = false;
	private boolean inTransition = false;
	private Runnable autoHideRunnable;
	private boolean contentReady;
	private String cachedKey;
	private boolean forceKeepScreenOn;
	private boolean readingBook;
	private boolean isLoaded;

	class TableOfContentLoader
			extends AsyncTask<Void, Void, CopyOnWriteArrayList<TocEntry>> {
		/**
		 * Keeps only the last path segment, e.g. "OEBPS/text/ch1.xhtml" gives "ch1.xhtml"; a path
		 * with no slash comes back unchanged.
		 */
		private String getFileName(String path) {
			final int separatorIndex = path.lastIndexOf("/");
			return separatorIndex == -1 ? path : path.substring(separatorIndex + 1);
		}

		/**
		 * Tries the exact name, then the name with every dot turned into an underscore, then the
		 * first spine item whose href contains the name. The last step is a substring match, so
		 * the first hit in spine order wins. Returns null when all three miss.
		 */
		private SpineItem findSpineItem(String name) {
			SpineItem item = EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this).getSpineItem(name);
			if (item == null) {
				item = EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this).getSpineItem(name.replace(".", "_"));
			}

			if (item == null) {

				for (SpineItem temp : (List<SpineItem>) EPub3ReaderActivity.getSpineItems2(EPub3ReaderActivity.this)) {
					if (temp.getHref().contains(name)) {
						item = temp;
						break;
					}
				}
			}

			return item;
		}

		/**
		 * Flattens the navigation tree into the list, depth first, parents before their children.
		 * A point with no matching spine item adds no entry, but its children are still visited.
		 */
		private void addTableOfContentItem(CopyOnWriteArrayList<TocEntry> list,
										   NavigationPoint tocItem, int numberOfRecursive) {
			Log.d("EPub3ReaderActivity", "getTableOfContentItem: numberOfRecursive = " + numberOfRecursive);

			// Only depths 0, 1 and 2 are kept; a deeper point is dropped together with everything
			// under it.
			if (numberOfRecursive < 3) {
				SpineItem spineItem = findSpineItem(getFileName(tocItem.getContent()));

				if (spineItem != null) {
					int index = EPub3ReaderActivity.getSpineItems2(EPub3ReaderActivity.this).indexOf(spineItem);
					// Spine indexes are 0-based here but 1-based in the entry, so the third spine
					// item (index 2) is listed as 3.
					int spineItemIndex = index + 1;
					int pageNum = index + 1;
					list.add(
							new TocEntry(tocItem.getTitle(), spineItemIndex,
									EPub3ReaderActivity.getPageLabel(EPub3ReaderActivity.this, pageNum),
									null, ((SpineEntry) EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this)
											.get(index)).getId()));
				}

				for (NavigationElement naviEle : tocItem.getChildren()) {
					if (naviEle instanceof NavigationPoint) {
						addTableOfContentItem(list, (NavigationPoint) naviEle,
								numberOfRecursive + 1);
					}
				}
			}
			else {
				Log.i("EPub3ReaderActivity",
						"getTableOfContentItem: Exceed maximum chapter recursive level, break!");
			}
		}

		@Override
		protected CopyOnWriteArrayList<TocEntry> doInBackground(Void... voids) {
			CopyOnWriteArrayList<TocEntry> tableOfContentItems = new CopyOnWriteArrayList<>();
			for (NavigationElement element : EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this)
					.getTableOfContents().getChildren()) {

				if (element instanceof NavigationPoint) {
					addTableOfContentItem(tableOfContentItems, (NavigationPoint) element, 0);
				}
			}

			return tableOfContentItems;
		}

		@Override
		protected void onPostExecute(CopyOnWriteArrayList<TocEntry> TableOfContentItems) {
			EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this)
					.setContents(TableOfContentItems, EPub3ReaderActivity.this);
		}
	}

	class BookmarkLoader
			extends AsyncTask<Void, Void, ArrayList<BookmarkItem>> {

		@Override
		protected ArrayList<BookmarkItem> doInBackground(Void... voids) {
			ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();

			// Holds the annotation set's lock for the whole pass so the bookmark list cannot
			// change while it is read.
			synchronized (EPub3ReaderActivity.this.getAnnotationSet()) {
				Vector<Bookmark> bookmark = EPub3ReaderActivity.this.getAnnotationSet().getBookmarks();
				if (bookmark != null) {
					int previousPageNumber = -1;

					for (Bookmark bm : bookmark) {
						try {
							int pageNumber = Integer.parseInt(bm.getPageNumber());

							// Only a bookmark on the same page as the one just before it is
							// dropped, so this removes duplicates only when they sit next to each
							// other in the list.
							if (previousPageNumber == pageNumber) {
								Log.d("EPub3ReaderActivity",
										"Duplicated bookmark pageNumber: " + bm.getLocation() + ", " + bm
												.getPageNumber());
							}
							else {
								// Remember the page even if building the item fails below
								previousPageNumber = pageNumber;

								String spineEntryId = null;
								if (pageNumber <= EPub3ReaderActivity.this.getProfileId()) {
									spineEntryId = ((SpineEntry) EPub3ReaderActivity.getChapterList(EPub3ReaderActivity.this)
											.get(pageNumber - 1 >= 0 ? pageNumber - 1 : 0)).getId();
								}

								bookmarkItems.add(new BookmarkItem(pageNumber,
										EPub3ReaderActivity.getPageLabel(EPub3ReaderActivity.this, pageNumber), null,
										bm.getLocation(), bm.getText(), spineEntryId,
										bm.getType(), bm.getNote(), bm.getColor()));
							}
						}
						catch (NumberFormatException e) {
							// A bookmark whose page number is not an integer is logged and
							// skipped; the loop goes on with the rest.
							Log.e("EPub3ReaderActivity",
									"Unable to parse bookmark pageNumber: " + bm.getLocation() + ", " + bm
											.getPageNumber(), e);
						}
						catch (Exception e) {
							// Any other failure affects only this bookmark; the remaining ones are
							// still built.
							Log.e("EPub3ReaderActivity",
									"Bookmark parsing error: " + bm.getLocation() + ", " + bm.getPageNumber(), e);
						}
					}
				}
			}

			return bookmarkItems;
		}

		@Override
		protected void onPostExecute(ArrayList<BookmarkItem> bookmarkItems) {
			EPub3ReaderActivity.getTableOfContentView(EPub3ReaderActivity.this)
					.setBookmarks(bookmarkItems, EPub3ReaderActivity.this);
			EPub3ReaderActivity.refreshNavigation(EPub3ReaderActivity.this);
		}
	}

	public class EPub3ReaderJsInterface extends ReaderCallbacks
	{
		public final String contentUrl = "Epub3ReaderJsInterface";

		public EPub3ReaderJsInterface() {

		}

		/**
		 * Both flags are set together once the reader reports it is ready.
		 */
		private void onReaderReady() {
			EPub3ReaderActivity.setContentReady(EPub3ReaderActivity.this, true);
			EPub3ReaderActivity.setSpineLoaded(EPub3ReaderActivity.this, true);
		}

		/**
		 * Zoom is turned on only for fixed-layout spine items, and the on-screen zoom buttons are
		 * always hidden.
		 */
		private void applyPageZoom(final Page page) {
			final SpineItem spineElement = EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this)
					.getSpineItem(page.getIdref());
			final boolean isFxl = spineElement.isFixedLayout(EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this));
			EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this).getSettings().setBuiltInZoomControls(isFxl);
			EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this).getSettings().setDisplayZoomControls(false);
			EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this)
					.attach(EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this));
		}

		/**
		 * The book is opened only when the turn effect is ready and no recording is running. The
		 * initialized flag is set in every case.
		 */
		private void onReaderInitialized2() {
			if (EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this).isReady()
					&& !EPub3ReaderActivity.isRecording(EPub3ReaderActivity.this)) {
				EPub3ReaderActivity activity = EPub3ReaderActivity.this;
				// The current page index is converted to a spine index before it is used to pick
				// the spine item to open.
				int pageIndex = activity.toSpineIndex(EPub3ReaderActivity.getCurrentPageIndex(activity));
				final String idRef = ((SpineItem) EPub3ReaderActivity.getSpineItems2(EPub3ReaderActivity.this)
						.get(pageIndex)).getIdRef();
				Log.d("Epub3ReaderJsInterface",
						"onReaderInitialized - ReadiumJSApi.openBook pageIndex: " + pageIndex
								+ ", idRef: " + idRef);

				EPub3ReaderActivity.getTurnController(EPub3ReaderActivity.this).openBook(
						EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this),
						EPub3ReaderActivity.getRenditionConfig(EPub3ReaderActivity.this),
						OpenPageRequest.fromIdref(idRef));
			}

			EPub3ReaderActivity.setReaderInitialized(EPub3ReaderActivity.this, true);
		}

		private void updateTurnEffect() {
			EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this)
					.attach(EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this));
		}

		@JavascriptInterface
		public void getBookmarkData(String data) {
			Log.d("Epub3ReaderJsInterface", "getBookmarkData:" + data);
			boolean isLongBookMark = EPub3ReaderActivity.checkNextPage(EPub3ReaderActivity.this);

			String contentCFI = null;
			try {
				JSONObject jsonObject = new JSONObject(data);
				String idRef = jsonObject.getString("idref");
				String cfi = jsonObject.getString("contentCFI");
				contentCFI = idRef + "#(" + cfi + ")";
			} catch (JSONException e) {
				Log.e("Epub3ReaderJsInterface", "" + e.getMessage(), e);

			}

			// Page numbers stored with bookmarks are 1-based, hence the +1. When locked, the
			// bookmark on the following page is removed as well.
			if (isLongBookMark) {
				EPub3ReaderActivity.this.getAnnotationSet().removeBookmark(contentCFI,
						(EPub3ReaderActivity.this.getCurrentPage() + 1));
				if (EPub3ReaderActivity.this.isLocked()) {
					EPub3ReaderActivity.this.getAnnotationSet().removeBookmark(contentCFI,
							(EPub3ReaderActivity.this.getCurrentPage() + 2));
				}
				EPub3ReaderActivity.setLayoutFlag(EPub3ReaderActivity.this, false);
			} else {
				EPub3ReaderActivity.this.getAnnotationSet().addBookmark(contentCFI,
						(EPub3ReaderActivity.this.getCurrentPage() + 1), null);
				EPub3ReaderActivity.setLayoutFlag(EPub3ReaderActivity.this, true);
			}

		}
	}

	public class ReaderWebViewClient extends WebViewClient {
		/**
		 * evaluateJavascript must run on the UI thread, while shouldInterceptRequest is called on
		 * a background thread.
		 */
		private void evaluateScriptOnUiThread(final String appendToParameters) {
			EPub3ReaderActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					evaluateScript(appendToParameters);
				}
			});
		}

		private void evaluateScript(String appendToParameters) {
			Log.d("EPub3ReaderActivity", "WebView evaluateJavascript: " + appendToParameters);

			EPub3ReaderActivity.getWebView(EPub3ReaderActivity.this).evaluateJavascript(appendToParameters,
					value -> logScriptResult(value));
		}

		private static void logScriptResult(final String s) {
			Log.d("EPub3ReaderActivity", "WebView evaluateJavascript RETURN: " + s);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "onLoadResource: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "onPageFinished: " + url);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("EPub3ReaderActivity", "onPageStarted: " + url);

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			try {
				// Proceed only when the server certificate matches the known one
				byte[] berBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
				if (berBytes != null) {
					X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(berBytes));

					if (EPub3ReaderActivity.getCertificate(EPub3ReaderActivity.this) != null
							&& EPub3ReaderActivity.getCertificate(EPub3ReaderActivity.this).equals(cert)) {
						handler.proceed();
					}
				}
			} catch (Exception e) {
				Log.d("EPub3ReaderActivity", "onReceivedSslError(): " + e);
			}
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (EPub3ReaderActivity.getLastBrightness(EPub3ReaderActivity.this) == -1.0F)
				EPub3ReaderActivity.setBrightness(EPub3ReaderActivity.this, oldScale);

			if (oldScale < newScale) {
				EPub3ReaderActivity.setKeepScreenOn(EPub3ReaderActivity.this, true);
			}

			EPub3ReaderActivity.getTurnEffect(EPub3ReaderActivity.this);

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "shouldInterceptRequest: " + url);

			if (EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this) == null) {
				Log.e("EPub3ReaderActivity", "shouldInterceptRequest: NULL mPackage");
				return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
			}
			if (TextUtils.isEmpty(url) || url.equals("undefined")) {
				Log.e("EPub3ReaderActivity", "shouldInterceptRequest: Invalid URL: " + url);
				return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
			}
			// Only the local server address is handled here; every other http or https URL goes to
			// the WebView's normal loading.
			final boolean isLocalHttp = url.startsWith("https://127.0.0.1:8080");
			if (!isLocalHttp && url.startsWith("http")) {

				Log.d("EPub3ReaderActivity", "HTTP (NOT LOCAL): " + url);
				return super.shouldInterceptRequest(view, url);
			}
			String path = cleanResourceUrlFor(EPub3ReaderActivity.this, url, false);
			Log.d("EPub3ReaderActivity", "shouldInterceptRequest: " + url + " => " + path);
			// Matches paths such as "/12/readium_epubReadingSystem_inject.js": an optional leading
			// slash and an optional number folder. The script walks every frame recursively and
			// passes it navigator.epubReadingSystem. The request itself receives an empty function
			// so the script tag still loads.
			if (path.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js")) {
				Log.d("EPub3ReaderActivity", "navigator.epubReadingSystem inject ...");
				final String cool = (
						"var epubRSInject =\n" +
								"function(win) {\n" +
								"var ret = '';\n" +
								"ret += win.location.href;\n" +
								"ret += ' ---- ';\n" +
								"if (win.frames)\n" +
								"{\n" +
								"for (var i = 0; i < win.frames.length; i++)\n" +
								"{\n" +
								"var iframe = win.frames[i];\n" +
								"ret += ' IFRAME ';\n" +
								"if (iframe.readium_set_epubReadingSystem)\n" +
								"{\n" +
								"ret += ' EPBRS ';\n" +
								"iframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n" +
								"}\n" +
								"ret += epubRSInject(iframe);\n" +
								"}\n" +
								"}\n" +
								"return ret;\n" +
								"};\n" +
								"epubRSInject(window);"
				);
				evaluateScriptOnUiThread(cool);
				return new WebResourceResponse("text/javascript", "utf-8",
						new ByteArrayInputStream("(function(){})()".getBytes()));
			}
			// Requests for reader scripts and styles are served from the bundled assets
			final String injectionPath;
			// Matched by suffix, and the first matching branch wins. Any path ending with one of
			// these names is served from the assets, whatever folder it names.
			if (path.endsWith("epubReadingSystem.js")) {
				injectionPath = "readium-shared-js/shared_resources/js/epubReadingSystem.js";
			}
			else if (path.endsWith("readium-shared-js_all.js")) {
				injectionPath = "readium-shared-js/build-output/single-bundle/readium-shared-js_all.js";
			}
			else if (path.endsWith("host_app_feedback.js")) {
				injectionPath = "host_app_feedback.js";
			}
			else if (path.endsWith("readium_MathJax.js")) {
				injectionPath = "readium-shared-js/shared_resources/js/mathjax/MathJax.js";
			}
			else if (path.endsWith("sdk.css")) {
				injectionPath = "readium-shared-js/build-output/css/sdk.css";
			}
			else if (path.endsWith("readium_Annotations.css")) {
				injectionPath = "readium-shared-js/shared_resources/css/annotations.css";
			}
			else {
				injectionPath = null;
			}
			// A missing asset returns an empty body rather than passing the request on.
			if (!TextUtils.isEmpty(injectionPath)) {
				final String mimeType;
				if (injectionPath.toLowerCase().endsWith(".css")) {
					mimeType = "text/css";
				}
				else {
					mimeType = "text/javascript";
				}
				Log.d("EPub3ReaderActivity", "shouldInterceptRequest: injectionPath = " + injectionPath);
				InputStream res;
				try {
					res = getAssets().open(injectionPath);
				}
				catch (IOException ex) {
					Log.e("EPub3ReaderActivity", "shouldInterceptRequest: getAssets failed: " + ex.toString());
					return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
				}
				return new WebResourceResponse(mimeType, "utf-8", res);
			}
			// The type comes from the text after the last dot, lower-cased, so "img/Cover.JPG"
			// looks up "jpg". No dot or an unknown extension gives application/octet-stream.
			final int lastIndex = path.lastIndexOf('.');
			final String mimeType;
			if (lastIndex >= 0) {
				final String ext = path.substring(lastIndex + 1).toLowerCase();
				mimeType = EpubServer.MIME_TYPES.get(ext);
			}
			else {
				mimeType = null;
			}
			final String mimetype = mimeType == null ? "application/octet-stream" : mimeType;
			String actualMimeType = mimetype;
			ManifestItem manifestItem = EPub3ReaderActivity.getPublication(EPub3ReaderActivity.this).getManifestItem(path);
			String manifestItemType = null;
			if (manifestItem != null) {
				manifestItemType = manifestItem.getMediaType();
			}

			// XHTML and XML keep the type taken from the extension. For everything else the
			// manifest's media type, when present, takes precedence.
			if (actualMimeType.equals("application/xhtml+xml") || actualMimeType.equals("application/xml")) {
				actualMimeType = mimetype;
			}
			else {
				if (!TextUtils.isEmpty(manifestItemType)) {
					actualMimeType = manifestItemType;
				}
			}

			// file: URLs for items in the manifest are re-fetched from the local server with
			// caching turned off. Items missing from the manifest, and failed fetches, fall
			// through to the WebView's own loading.
			if (url.startsWith("file:")) {
				if (manifestItem == null) {
					Log.e("EPub3ReaderActivity", "shouldInterceptRequest: NO MANIFEST ITEM ... " + url);
					return super.shouldInterceptRequest(view, url);
				}
				String cleanPath = cleanResourceUrlFor(EPub3ReaderActivity.this, url, true);
				String cleanUrl = "https://127.0.0.1:8080/" + cleanPath;
				Log.e("EPub3ReaderActivity", "shouldInterceptRequest: FILE to HTTP REDIRECT: " + cleanUrl);
				try {

					final java.net.URL requestedUrl = new URL(cleanUrl);
					URLConnection URLCon = requestedUrl.openConnection();
					((HttpURLConnection) URLCon).setUseCaches(false);
					if ("application/xhtml+xml".equals(actualMimeType) || "text/html".equals(actualMimeType)) {
						((HttpURLConnection) URLCon).setRequestProperty("Accept-Ranges", "none");
					}
					InputStream inputStream = URLCon.getInputStream();
					// No encoding is given, so the WebView works it out from the content.
					return new WebResourceResponse(actualMimeType, null, inputStream);
				}
				catch (Exception ex) {
					Log.e("EPub3ReaderActivity", "FAIL: " + cleanUrl + " -- " + ex.getMessage(), ex);
				}
			}
			Log.d("EPub3ReaderActivity", "shouldInterceptRequest: Fetch... " + url);
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("EPub3ReaderActivity", "shouldOverrideUrlLoading: " + url);
			// Returning false lets the WebView load every URL itself.
			return false;
		}
	}

	public class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			Log.d("EPub3ReaderActivity", "onShowCustomView: " + view);

			// Playback starts automatically only when the custom view's focused child is a
			// VideoView; any other custom view is just shown.
			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				Log.d("EPub3ReaderActivity", "onShowCustomView: frame.getFocusedChild() = " + frame.getFocusedChild());

				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);
					video.start();
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("EPub3ReaderActivity", "Video completed");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e("EPub3ReaderActivity", "MediaPlayer onError: " + what + ", " + extra);
			// Returning false means the error is not marked as handled, so MediaPlayer goes on to
			// call onCompletion.
			return false;
		}
	}
}
