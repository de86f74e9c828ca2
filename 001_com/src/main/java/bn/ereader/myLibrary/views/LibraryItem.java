/*
 * Builds and drives one entry of a library list or grid: a FrameLayout that inflates a given
 * layout, wraps two cover thumbnails, and reacts to taps and long presses on itself, its cover
 * frame and its download button. Taps branch on LibraryActivity's static manage-content flag: in
 * that mode they add or remove entries in the static savedSubtitle map and notify the cache's
 * selection listener, otherwise they open, download, unarchive or expand the item.
 * updateDownloadProgress keeps the download button and progress bar in step with item flags and a
 * progress value. Whenever those visible states change, the spoken content description is rebuilt
 * from the thumbnail fields, the sort value and the check state.
 */
package bn.ereader.myLibrary.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.analytics.tracking.Analytics;
import bn.ereader.app.AppCache;
import bn.ereader.app.EReaderApp;
import bn.ereader.config.Constants;
import bn.ereader.myLibrary.BookUtils;
import bn.ereader.myLibrary.data.ItemStore;
import bn.ereader.myLibrary.data.LibraryCache;
import bn.ereader.myLibrary.model.BookItem;
import bn.ereader.myLibrary.model.StackItem;
import bn.ereader.myLibrary.ui.LibraryActivity;
import bn.ereader.profile.adapters.ProfileAdapter;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppAnalytics;
import bn.ereader.util.AppUtils;
import bn.ereader.util.Preferences;
import bn.ereader.views.BadgeView;
import bn.ereader.views.BookThumbView;
import bn.ereader.views.ShadowView;
import bn.services.cloudservice.ContentEntry;

import com.bn.protocol.library.model.SubscriptionStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own clicks and long clicks; in thumb mode the cover frame and download button also
 * route their clicks to this object, so onClick tells them apart by comparing the view it
 * receives.
 */
public class LibraryItem extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
	public View contentView;
	public CoverThumbnail topThumbnail;
	public CoverThumbnail bottomThumbnail;

	private ProgressBar downloadProgress;
	/**
	 * Overlay that marks the item as chosen in manage-content mode; its tag holds "NONE",
	 * "CHECKED" or "MINUS", and onClick treats GONE or "MINUS" as not fully selected.
	 */
	private View checkedView; 

	LibraryActivity activity;
	CoverSource coverSource;
	public boolean selectable;
	/**
	 * Position reported with search-result analytics when the activity holds search results.
	 */
	public int listPosition;
	public SubscriptionStatus subscriptionStatus;
	public long timestamp;
	/**
	 * When true, like selectable, keeps both the download button and the progress bar hidden
	 * outside manage mode.
	 */
	public boolean locked;
	public boolean downloadable;
	public boolean downloadDisabled;
	Button downloadButton;
	Bitmap coverBitmap;
	LibraryCache libraryCache;
	public String bookId, title;

	/**
	 * Stored in the ContentEntry created when this item is selected in manage mode.
	 */
	public int rowIndex;
	/**
	 * Parsed with Long.valueOf when the item is selected; null becomes 0, and a non-numeric value
	 * would throw NumberFormatException.
	 */
	public String contentId;
	public boolean sample;
	public boolean archived;
	FrameLayout coverFrame;

	/**
	 * Decoded once by the first constructor and shared by every instance; the static setImagePart2
	 * reads it, so it stays null until at least one LibraryItem has been built.
	 */
	static Bitmap bookmarkBitmap;

	public LibraryItem(Activity activity, LayoutInflater layoutInflater, int resId, Bitmap coverBitmap, CoverSource coverSource, LibraryCache libraryCache, boolean isThumb) {
		super(activity);
		// The layout is attached to this view before any findViewById call, since every lookup
		// below searches the inflated children.
		layoutInflater.inflate(resId, this, true);
		topThumbnail = new CoverThumbnail(this, this, findViewById(R.id.thumbnailtop), coverSource);
		bottomThumbnail = new CoverThumbnail(this, this, findViewById(R.id.thumbnailbottom), coverSource);
		this.libraryCache = libraryCache;
		setOnClickListener(this);
		setOnLongClickListener(this);
		// The cast means the activity passed in must be a LibraryActivity, or construction fails
		// with ClassCastException.
		this.activity = (LibraryActivity)activity;

		this.coverSource = coverSource;
		this.coverBitmap = coverBitmap;

		downloadButton = (Button)findViewById(R.id.download_btn);
		downloadButton.setTypeface(EReaderApp.defaultTypeface);
		
		this.downloadProgress = (ProgressBar)findViewById(R.id.download_progressbar);
		this.checkedView = findViewById(R.id.checked_view);
		if (this.downloadButton != null) {
			// Thumb layouts use plain click listeners; other layouts hand the button to a touch
			// listener that takes its own touch handling.
			if (isThumb) {
				this.downloadButton.setOnClickListener(this);
			} else {
				this.downloadButton.setOnTouchListener(new DownloadTouchListener(this));
			}
			if(AppUtils.isAccessibilityEnabled()) {
				AppUtils.setupAccessibility(this.downloadButton);
			}
		}
		coverFrame = (FrameLayout)findViewById(R.id.mylibrarylist_book_cover_frame_layout);
		if (this.coverFrame != null) {
			// In thumb mode the cover frame forwards both clicks and long clicks here; otherwise a
			// CoverTouchListener receives its touches.
			if (isThumb) {
				this.coverFrame.setOnClickListener(this);
				this.coverFrame.setOnLongClickListener(this);
			} else {
				this.coverFrame.setOnTouchListener(new CoverTouchListener(this));
			}
		}

		if (bookmarkBitmap == null) {
			bookmarkBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.bluebookmark);
		}
	}

	/**
	 * Starts a download only when the item exists, is not already a key in downloadsInProgress (a
	 * null map counts as none running), reports itself downloadable, and the profile's filter
	 * preference is not 7. The event is tracked and dispatched before the download call.
	 */
	private void startDownload(BookItem thisItem) {
		//Don't let them download if it's already in the process of being downloaded
		if (thisItem != null && (LibraryCache.downloadsInProgress == null || !LibraryCache.downloadsInProgress.containsKey(thisItem.getBookId())) && thisItem.isDownloadable() && Preferences.getInt("GENERAL_PREFERENCES_FILTER3", 1, ProfileAdapter.getCurrentProfile(), null) != 7) {
			LibraryActivity.analytics2.trackEvent("Click", "Button", "Download", 1);
			Analytics.dispatch();
			
			AppUtils.downloadItem(activity, activity, thisItem, false);
		}
	}

	/**
	 * Only acts when accessibility is on and the view has a description. If that description
	 * contains the checked text, its leading prefix is replaced with id: the checked text's length
	 * is cut, plus the partly text's length when that also appears. For example, with description
	 * partly+checked+rest, the result is id+rest. With announce true, the final description is
	 * spoken.
	 */
	public static void setManageContentContentDescription(View view, String id, Boolean announce) {
		if (AppUtils.isAccessibilityEnabled()) {
			if (view != null && view.getContentDescription() != null) {
				String description = view.getContentDescription().toString();
				if (description.contains(view.getResources().getString(R.string.profile_cd_checked).trim())) {
					if (view.getContentDescription().toString().contains(view.getResources().getString(R.string.profile_cd_partly))) {
						view.setContentDescription(id + view.getContentDescription().toString().substring(view.getResources().getString(R.string.profile_cd_checked).length() + view.getResources().getString(R.string.profile_cd_partly).length()));
					} else {
						view.setContentDescription(id + view.getContentDescription().toString().substring(view.getResources().getString(R.string.profile_cd_checked).length()));	
					}
				}
				if (announce) {
					AppUtils.announce(view, view.getContentDescription().toString());
				}
			}
		}
	}

	/** Shows either the bookmark badge or the text badge. */
	static void setImagePart2(BadgeView subscribedBadge, BadgeView bookmarkBadge, String text, boolean isBookmark) {
		// Both badges start visible, then the branch below hides whichever one is not used; a null
		// or empty text hides the subscribed badge even when no bookmark is shown.
		subscribedBadge.setVisibility(View.VISIBLE);
		if (bookmarkBadge != null) {
			bookmarkBadge.setVisibility(View.VISIBLE);
		}

		if (isBookmark) {
			if (bookmarkBadge != null) {
				bookmarkBadge.setBadgeBitmap(bookmarkBitmap);
			}
			subscribedBadge.setVisibility(INVISIBLE);
		} else {
			if (bookmarkBadge != null) {
				bookmarkBadge.setVisibility(INVISIBLE);
			}
			
			if (text != null && text.length() > 0) {
				subscribedBadge.setBadgeBitmap(BadgeView.getBadge(text, EReaderApp.appContext));
			} else {
				subscribedBadge.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * Builds the description from thumbnail fields as they stand, so callers refresh the
	 * thumbnails first. The local title holds the thumbnail's authorName and the local archived
	 * holds currentlyReading, while this.title is the field. Display modes 2 and 3 use the manage
	 * layout; otherwise sort values 1 and 3 put this.title first and 2 puts the thumbnail text
	 * first. Any other sort value leaves the previous description in place.
	 */
	private void updateContentDescription() {
		if(AppUtils.isAccessibilityEnabled()) {
			String title = this.topThumbnail.authorName;
			int state = this.topThumbnail.displayMode;
			boolean archived = this.topThumbnail.currentlyReading;
			String author = this.topThumbnail.details;

			String download = "";
			// Looks the button up inside the cover frame; a visible button adds the "not
			// downloaded" phrase.
			Button downloadButton = (Button)coverFrame.findViewById(R.id.download_btn);
			if(downloadButton != null && downloadButton.getVisibility() == View.VISIBLE) {
				download = EReaderApp.appContext.getResources().getString(R.string.libraryitem_cd_not_downloaded);
			} 
			String sample = "";
			if(this.sample) {
				sample = EReaderApp.appContext.getResources().getString(R.string.libraryitem_cd_sample);
			} 
			String archive = "";
			if(archived) {
				archive = EReaderApp.appContext.getResources().getString(R.string.libraryitem_cd_currentlyreading);
			}

			StringBuffer titleAuthorContent = new StringBuffer();
			StringBuffer authorTitleContent = new StringBuffer();
			StringBuffer manageContentDescription = new StringBuffer();
			
			titleAuthorContent.append(download).append(",").append(this.title).append(EReaderApp.appContext.getString(R.string.mylibrarylist_by)).append(title).append(",").append(sample).append(",").append(archive);
			authorTitleContent.append(download).append(",").append(title).append(",").append(this.title).append(",").append(sample).append(",").append(archive);

			if(state == 2 || state == 3) {
				manageContentDescription.append(download).append(this.title).append(",").append(title).append(",").append(author);
				this.setContentDescription(manageContentDescription);
			} else { // other viewing options
				Integer sortValue = activity.getSortValue();
				if(sortValue == 1 || sortValue == 3) {
					this.setContentDescription(titleAuthorContent);
				} else if(sortValue == 2) {
					this.setContentDescription(authorTitleContent);
				}
				
			}

			// The check state goes in front of the description so
			// setManageContentContentDescription can later strip it by length; the "MINUS" case
			// places partly before checked to match that order.
			if(LibraryActivity.manageContentMode) {
				View checked = findViewById(R.id.checked_view);
				String checkedString = "";
				if(checked != null) {
					if(checked.getTag() != null) {
						if(checked.getTag().equals("NONE")) {
							checkedString = checkedString + getResources().getString(R.string.profile_cd_unchecked);
						} else if(checked.getTag().equals("CHECKED")) {
							checkedString = checkedString + getResources().getString(R.string.profile_cd_checked);
						} else if(checked.getTag().equals("MINUS")) {
							checkedString = getResources().getString(R.string.profile_cd_partly) + getResources().getString(R.string.profile_cd_checked);
						}
					} else {
						// Without a tag, visibility decides: anything not VISIBLE reads as
						// unchecked.
						if(checked.getVisibility() != View.VISIBLE) {
							checkedString = checkedString + getResources().getString(R.string.profile_cd_unchecked);
						} else {
							checkedString = checkedString + getResources().getString(R.string.profile_cd_checked);
						}
					}
				}
				
				String subscribed = "";
				if(this.downloadButton.getVisibility() == View.VISIBLE) {
					subscribed = subscribed + EReaderApp.appContext.getResources().getString(R.string.download_btn_text_subscribed);
				}
				
				this.setContentDescription(checkedString + this.getContentDescription() + subscribed);
			}
		}
	}

	/**
	 * Thumbnails are refreshed before the description is rebuilt because updateContentDescription
	 * reads their fields.
	 */
	public final void refreshAccessibilityState() {
		this.topThumbnail.refresh();
		this.bottomThumbnail.refresh();
		
		updateContentDescription();
	}

	/**
	 * The parameter shadows the progress-bar field; here it is a percentage, with 100 and -1
	 * handled specially below. Each setter is guarded so calls that repeat the current value leave
	 * the views untouched. The button visibility is captured first so the end of the method can
	 * tell whether it changed.
	 */
	public final void updateDownloadProgress(int downloadProgress) {
		int visibility = this.downloadButton.getVisibility();			
		
		if (LibraryActivity.manageContentMode) {
			// In manage mode the button becomes a "subscribed" badge only for a selectable item
			// with active subscription status that is already in savedSubtitle; the progress bar
			// is always hidden, and the description is not rebuilt in this branch.
			if(selectable && subscriptionStatus == SubscriptionStatus.ACTIVE_STATUS && LibraryActivity.savedSubtitle != null && LibraryActivity.savedSubtitle.containsKey(bookId)) {
				if(!downloadButton.getText().equals(EReaderApp.appContext.getResources().getString(R.string.download_btn_text_subscribed))) {
					this.downloadButton.setText(EReaderApp.appContext.getResources().getString(R.string.download_btn_text_subscribed));
				}

				this.downloadButton.setBackgroundResource(R.drawable.bn_subscribed_badge);
				// Fixed ARGB color int for the subscribed badge text, the same value onClick
				// applies.
				this.downloadButton.setTextColor(-16740683);
				if (visibility != View.VISIBLE)
					this.downloadButton.setVisibility(View.VISIBLE);
			} else {
				if (visibility != View.INVISIBLE)
					this.downloadButton.setVisibility(View.INVISIBLE);
			}
			
			if (this.downloadProgress.getVisibility() != View.INVISIBLE)
				this.downloadProgress.setVisibility(View.INVISIBLE);
			
		} else {
			// Selectable or locked items never show download controls, and their progress is reset
			// to 0.
			if (this.selectable || this.locked) {
				if (visibility != View.INVISIBLE)
					this.downloadButton.setVisibility(View.INVISIBLE);

				if (this.downloadProgress.getVisibility() != View.INVISIBLE)
					this.downloadProgress.setVisibility(View.INVISIBLE);

				if (this.downloadProgress.getProgress() != 0)
					this.downloadProgress.setProgress(0);
			} else {
				if (this.downloadable && !this.downloadDisabled) { 

					if(!this.downloadButton.getText().equals(EReaderApp.appContext.getResources().getString(R.string.download_btn_text))) {
						this.downloadButton.setText(EReaderApp.appContext.getResources().getString(R.string.download_btn_text));
					}

					String id = bookId;
					String myLibraryName = title; 
					String path = AppUtils.getContentFilePath(Constants.CONTENT_DIR_PATH, id, myLibraryName);
					// The item counts as downloaded when a content path can be built for its id
					// and title and that file exists.
					boolean downloaded = path != null && new File(path).exists();

					// Cases, traced: file present with 100 or -1 hides both controls; 100 without
					// the file also hides both; -1 without the file shows the white Download
					// button; any other value, e.g. 42, hides the button and shows the bar at 42.
					if (downloaded && (downloadProgress == 100 || downloadProgress == -1)) {
						if (visibility != View.INVISIBLE)
							this.downloadButton.setVisibility(View.INVISIBLE);

						if (this.downloadProgress.getVisibility() != View.INVISIBLE)
							this.downloadProgress.setVisibility(View.INVISIBLE);

						if (this.downloadProgress.getProgress() != 0)
							this.downloadProgress.setProgress(0);
					} else if (downloadProgress == 100) {
						if (visibility != View.INVISIBLE)
							this.downloadButton.setVisibility(View.INVISIBLE);

						if (this.downloadProgress.getVisibility() != View.INVISIBLE)
							this.downloadProgress.setVisibility(View.INVISIBLE);

						if (this.downloadProgress.getProgress() != 0)
							this.downloadProgress.setProgress(0);
					} else if (downloadProgress == -1) {
						this.downloadButton.setBackgroundResource(R.drawable.btn_download);
						this.downloadButton.setTextColor(Color.WHITE);
						if (visibility != View.VISIBLE)
							this.downloadButton.setVisibility(View.VISIBLE);

						if (this.downloadProgress.getVisibility() != View.INVISIBLE)
							this.downloadProgress.setVisibility(View.INVISIBLE);

						if (this.downloadProgress.getProgress() != 0)
							this.downloadProgress.setProgress(0);
					} else {
						if (visibility != View.INVISIBLE)
							this.downloadButton.setVisibility(View.INVISIBLE);

						if (this.downloadProgress.getVisibility() != View.VISIBLE)
							this.downloadProgress.setVisibility(View.VISIBLE);

						if (this.downloadProgress.getProgress() != downloadProgress)
							this.downloadProgress.setProgress(downloadProgress);
					}
				} else if (this.archived) {
					// If it can't be downloaded but it's archived, the text changes to "Unarchive".
					if(!this.downloadButton.getText().equals(EReaderApp.appContext.getResources().getString(R.string.download_btn_text_unarchive))) {
						this.downloadButton.setText(EReaderApp.appContext.getResources().getString(R.string.download_btn_text_unarchive));
					}

					this.downloadButton.setBackgroundResource(R.drawable.btn_download);
					this.downloadButton.setTextColor(Color.WHITE);
					if (visibility != View.VISIBLE)
						this.downloadButton.setVisibility(View.VISIBLE);

					if (this.downloadProgress.getVisibility() != View.INVISIBLE)
						this.downloadProgress.setVisibility(View.INVISIBLE);

					if (this.downloadProgress.getProgress() != 0)
						this.downloadProgress.setProgress(0);
				} else {
					if (visibility != View.INVISIBLE)
						this.downloadButton.setVisibility(View.INVISIBLE);

					if (this.downloadProgress.getVisibility() != View.INVISIBLE)
						this.downloadProgress.setVisibility(View.INVISIBLE);

					if (this.downloadProgress.getProgress() != 0)
						this.downloadProgress.setProgress(0);
				}
			}

			// Rebuilds the spoken description only when this call changed the button's visibility,
			// since its visibility feeds the "not downloaded" phrase.
			if (visibility != this.downloadButton.getVisibility()) {
				updateContentDescription();
			}
		}
	}

	public final View getCoverFrame() {
		return coverFrame;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		Context context = getContext();
		event.setClassName(getClass().getName());
		event.setPackageName(context.getPackageName());
		List<CharSequence> eventText = event.getText();
		eventText.clear();

		return true;
	}

	@Override
	public void onClick(View v) {
		// The item is read from the store on every click; it may be null, and the branches below
		// check for that in different ways.
		BookItem thisItem = ItemStore.getItem(bookId, activity.getContentResolver());

		if(LibraryActivity.manageContentMode) {
			// A null item or a stack is handled as a group: selecting adds the id and every child
			// id, and deselecting removes them all.
			if(thisItem == null || thisItem instanceof StackItem) {
				View checked = this.findViewById(R.id.checked_view);
				ArrayList<BookItem> children = ItemStore.getChildren(bookId, activity.getContentResolver());

				// A GONE overlay or a partial "MINUS" state both lead to full selection, so
				// tapping a partly selected stack selects all of it.
				if(checked.getVisibility() == View.GONE || "MINUS".equalsIgnoreCase((String)checked.getTag())) {
					// Ids already in savedSubtitle keep their existing entry instead of being
					// replaced.
					if(!LibraryActivity.savedSubtitle.containsKey(bookId)) {
						LibraryActivity.savedSubtitle.put(bookId, new ContentEntry(Long.valueOf(contentId == null ? "0" : contentId), bookId, LibraryActivity.profileId, rowIndex));
					}

					for(BookItem bi: children) {
						if(!LibraryActivity.savedSubtitle.containsKey(bi.getBookId())) {
							LibraryActivity.savedSubtitle.put(bi.getBookId(), new ContentEntry(Long.valueOf(bi.getContentId() == null ? "0" : bi.getContentId()), bi.getBookId(), LibraryActivity.profileId, bi.getRowIndex()));
						}
					}

					// The listener is told after the map changes so it sees the updated selection.
					libraryCache.getSelectionListener().onSelectionChanged(libraryCache.getSelection());
					ImageView img = (ImageView)checked.findViewById(R.id.checked_or_minus);
					img.setImageResource(R.drawable.manage_content_checkmark);
					checked.setTag("CHECKED");
					checked.setVisibility(View.VISIBLE);

					if(this.subscriptionStatus == SubscriptionStatus.ACTIVE_STATUS) {
						downloadButton.setText(EReaderApp.appContext.getResources().getString(R.string.download_btn_text_subscribed));
						downloadButton.setBackgroundResource(R.drawable.bn_subscribed_badge);
						downloadButton.setTextColor(-16740683);
						downloadButton.setVisibility(VISIBLE);
					}
					
					LibraryItem.setManageContentContentDescription(v, this.getResources().getString(R.string.profile_cd_checked), true);
				} else {
					LibraryActivity.savedSubtitle.remove(bookId);
					for(BookItem bi: children) {
						LibraryActivity.savedSubtitle.remove(bi.getBookId());
					}

					libraryCache.getSelectionListener().onSelectionChanged(libraryCache.getSelection());
					checked.setTag("NONE");
					checked.setVisibility(View.GONE);
					downloadButton.setVisibility(View.INVISIBLE);
					LibraryItem.setManageContentContentDescription(v, this.getResources().getString(R.string.profile_cd_unchecked), true);
				}

			} else if(LibraryActivity.savedSubtitle != null) {
				if(LibraryActivity.savedSubtitle.containsKey(bookId)) {
					LibraryActivity.savedSubtitle.remove(bookId);
					libraryCache.getSelectionListener().onSelectionChanged(libraryCache.getSelection());
					checkedView.setVisibility(View.GONE);
					LibraryItem.setManageContentContentDescription(v, this.getResources().getString(R.string.profile_cd_unchecked), true);
				} else {
					LibraryActivity.savedSubtitle.put(bookId, new ContentEntry(Long.valueOf(contentId == null ? "0" : contentId), bookId, LibraryActivity.profileId, rowIndex));
					libraryCache.getSelectionListener().onSelectionChanged(libraryCache.getSelection());
					checkedView.setVisibility(View.VISIBLE);
					LibraryItem.setManageContentContentDescription(v, this.getResources().getString(R.string.profile_cd_checked), true);
				}
			}
		} else {
			if(activity.searchResults != null) {
				CloudAnalytics.logEvent("Library", "search_result_clicked", AnalyticsParams.of("EAN", BookUtils.getEan(thisItem), "list_position", Integer.valueOf(listPosition)));
			}

			// The button's current label decides its action: the unarchive label unarchives the
			// item, any other label attempts a download.
			if(v == downloadButton) {
				if(((Button)v).getText().toString().equalsIgnoreCase(activity.getApplicationContext().getString(R.string.download_btn_text_unarchive))) {
					CloudAnalytics.logEvent("Library", "item_unarchive", AnalyticsParams.of("EAN", BookUtils.getEan(thisItem)));
					
					ItemStore.unarchive(getContext(), thisItem);
				} else {
					startDownload(thisItem);
				}
			} else if(v != coverFrame && !AppUtils.isAccessibilityEnabled()) {
				AppAnalytics.openItem(thisItem, activity, null); 
			} else {
				// With a null item that is not selectable, the click does nothing.
				if(thisItem != null || selectable) {
					if(selectable) {
						// Selectable entries open as a stack, and only while the drawer is closed;
						// the book id is tagged on the clicked view first.
						if(activity.isDrawerClosed()) {
							v.setTag(R.string.mylibrarylist_row_tag_key, this.bookId);		
							activity.openStack(bookId, title, this);
						}
					} else {
						// Items of product type 5 launch the reader only if their content is still
						// valid; otherwise an error is shown and the app cache is cleared.
						if(thisItem.getProductType() == 5) {
							// Content of this type is only opened when it is still valid.
							boolean invalidZipContent = !thisItem.hasValidContent();
							if(invalidZipContent) {
								AppUtils.showAlert(activity,
										activity.getResources().getString(R.string.mylibrarylist_file_not_exists_error_title),
										activity.getResources().getString(R.string.mylibrarylist_file_not_exists_error_msg));
								AppCache.clear(EReaderApp.appContext);
							}else {							
								AppAnalytics.launchReader(thisItem, activity);
							}
						} else {
							// The order matters: purchased or rented items and local or sideloaded
							// items open before any download check is made.
							if(thisItem.isPurchased() || thisItem.isRented()) {
								AppAnalytics.openItem(thisItem, activity, null);
							} else if (thisItem.isLocal() || thisItem.isSideloaded()) {
								AppAnalytics.openItem(thisItem, activity, null);
							} else if(thisItem.isDownloadable() && !thisItem.isDownloaded(activity)) {
								// This product can be downloaded, but is not downloaded.
								if(thisItem.hasValidContent() && !thisItem.needsDownload()) {
									AppAnalytics.launchReader(thisItem, activity);
								} else {
									startDownload(thisItem);
								}
							} else {
								String root = ItemStore.getContentRoot(activity, thisItem.getBookId());
								String path = AppUtils.checkContentFile(root);
								// Falls back to opening the item when no path is returned or the
								// item is downloaded or sideloaded; otherwise the returned path
								// text is shown in an alert titled with the book.
								if(path == null || thisItem.isDownloaded(activity) || thisItem.isSideloaded()) {
									AppAnalytics.openItem(thisItem, activity, null);
								} else {
									AppUtils.showAlert(activity, thisItem.getTitle(), path);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Long presses are ignored in manage mode but still return true, so they are always
		// consumed.
		if(!LibraryActivity.manageContentMode) {
			if(selectable) {
				if(activity.isDrawerClosed()) {
					Vibrator v0 = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
					// A 10 ms vibration confirms the long press before the stack opens.
					v0.vibrate(10l);

					v.setTag(R.string.mylibrarylist_row_tag_key, this.bookId);		
					activity.openStack(bookId, title, this);
				}
			} else {
				BookItem thisItem = ItemStore.getItem(bookId, activity.getContentResolver());
				AppAnalytics.openItem(thisItem, activity, null);
			}
		}

		return true;
	}

	/**
	 * Sizes the cover overlays to the bitmap and requires bitmap, bookImage, overlay, stack and
	 * subscribedBadge to be non-null. pageNumber's params are cast to FrameLayout params, so its
	 * parent must be a FrameLayout.
	 */
	public void setImage(FrameLayout coverFrame, BookThumbView bookImage, Bitmap bitmap, LinearLayout overlay, ShadowView stack, BadgeView subscribedBadge, BadgeView bookmarked, TextView pageNumber) {
		if (pageNumber != null) {
			// Get layoutparams from viewgroup.
			LayoutParams lp = (LayoutParams) pageNumber.getLayoutParams();
	        
			// Center the text horizontally over the book cover.
			int dp = (int) ((EReaderApp.displayMetrics.density * .5) * 10);	    
			// The offset is density times 5 px, truncated. For example, at density 2.0 it is 10,
			// so a 120 px bitmap and a 40 px label give a left margin of (120-40)/2-10 = 30.
			int lpWidth = lp.width; 
			int bmpWidth = bitmap.getWidth(); 
			lp.leftMargin = ((bmpWidth - lpWidth)/2) - dp; 

			int coverFrameHeight = coverFrame.getLayoutParams().height;
			int bookImageMaxHeight = bookImage.getMaxHeight();
			int dp2 = (int) ((EReaderApp.displayMetrics.density * .5) * 10);
			// The page number sits above the cover's bottom edge inside the frame; for example, a
			// frame 200 high, a max image height of 160 and density 2.0 give (200-160)/2+10 = 30.
			lp.bottomMargin = ((coverFrameHeight-bookImageMaxHeight)/2)+dp2; 
		}

		stack.setSize(bitmap.getWidth(), bitmap.getHeight(), bookImage.getMaxHeight());
		subscribedBadge.setParentImageSize(bitmap.getWidth(), bitmap.getHeight(), bookImage.getMaxHeight());
		// The bookmark badge is sized only while it is visible; the stack shadow and the
		// subscribed badge are always sized.
		if (bookmarked != null && bookmarked.getVisibility() == View.VISIBLE) {
			bookmarked.setParentImageSize(bitmap.getWidth(), bitmap.getHeight(), bookImage.getMaxHeight());
		}

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		flp.width = bitmap.getWidth();
		flp.height = bitmap.getHeight();
		overlay.invalidate();
		bookImage.setThumbnailBitmap(bitmap);
		bookImage.invalidate();

		// The check overlay is sized to the drawn thumbnail bounds, truncated to whole pixels,
		// after the new bitmap is set so those bounds reflect it.
		View checked = coverFrame.findViewById(R.id.checked_view);
		if (checked != null) {
			RectF thumbBox = bookImage.getThumbnailBounds();
			ViewGroup.LayoutParams llp = checked.getLayoutParams();
			llp.width = (int)thumbBox.width();
			llp.height = (int)thumbBox.height();
			checked.setLayoutParams(llp);
			checked.invalidate();
		}
	}
}
