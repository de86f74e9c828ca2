/*
 * Preloads page images, thumbnails and article links through the shared PDFileResources loader,
 * working outward from the page on screen. It fills the activity's mContentItems set with every
 * image and thumbnail key, then loads pages near the current curl index, restarting from it
 * whenever the reader moves. Once a scan finds nothing, it drains the remaining keys one per pass.
 * Each key is removed as it loads, so an empty set ends the loop. It sends 952 first and 953 at
 * the end, and its null getMessage makes completion messages empty.
 */
package com.bn.nook.drpcommon.tasks;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.content.PDFileResources;
import com.bn.nook.drpcommon.model.Page;

import java.util.HashSet;
import java.util.Iterator;

public class PDTask extends BaseTask {

	private boolean isPagesDone = false;
	private PDFileResources mFileLoader;
	private HashSet<String> mItemList;
	private boolean mReadingDirL2R = true;
	private DRPCommonActivity mDRPActivity;

	public PDTask(DRPCommonActivity activity, boolean storeDirection) {
		mDRPActivity = activity;
		mItemList = mDRPActivity.mContentItems;
		mFileLoader = (PDFileResources) ContentReader.getInstance().getContentLoader();
		mReadingDirL2R = storeDirection;
	}

	@Override
	protected void onRun() throws Throwable {

		// mHandler is used without a null check, so setHandler must be called first; otherwise the
		// NullPointerException ends the task through onFailed.
		mHandler.sendMessage(mHandler.obtainMessage(952));

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		int lastCurlIndex = mDRPActivity.getCurPageIndex(true);
		boolean isEvenOddSame = true;
		// mItemList is the same set object as mContentItems, so these keys are what the loop
		// consumes; article-link keys are not added here and load only if already in the set.
		for (Page page : mDRPActivity.getPages()) {
			mDRPActivity.mContentItems.add(page.getImage());
			mDRPActivity.mContentItems.add(page.getThumbnail());
		}
		int index = lastCurlIndex;
		while (!mItemList.isEmpty()) {
			if (!isPagesDone) {
				int curlIndex = mDRPActivity.getCurrentCurlIndex();
				if (mReadingDirL2R) {
					// Example with 10 pages and a move to curl index 4: pages 5 to 9 load forward,
					// the forward scan then fails at index 10, and the backward scan from 9 skips
					// loaded pages down to the first that still has keys.
					if (curlIndex != lastCurlIndex) {
						index = curlIndex + 1;
						lastCurlIndex = curlIndex;
						isEvenOddSame = true;
					}
					if (isEvenOddSame == false) {
						int nextResult = loadPageContent(index, false);
						if (nextResult != -1) {
							index = nextResult - 1;
						} else {
							// isPagesDone is never cleared, so once set, later page turns no
							// longer change the loading order.
							isPagesDone = true;
							continue;
						}
					} else {
						int posResult = loadPageContent(index, true);
						if (posResult != -1) {
							index = posResult + 1;
							// This continue skips the 100 ms pause below, so consecutive forward
							// hits are paced only by the pauses inside loadCurrentPageContents.
							continue;
						} else {
							int resultFound = loadPageContent(index - 1, false);
							if (resultFound != -1) {
								index = resultFound - 1;
								isEvenOddSame = false;
							} else {
								isPagesDone = true;
								continue;
							}
						}
					}
				} else {

					// Right-to-left mirrors the branch above: it starts just before the curl index
					// and scans downward first, then upward.
					if (curlIndex != lastCurlIndex) {
						index = curlIndex - 1;
						lastCurlIndex = curlIndex;
						isEvenOddSame = true;
					}

					if (isEvenOddSame == false) {
						int nextResult = loadPageContent(index, true);
						if (nextResult != -1) {
							index = nextResult + 1;
						} else {
							isPagesDone = true;
							continue;
						}
					} else {
						int posResult = loadPageContent(index, false);
						if (posResult != -1) {
							index = posResult - 1;
							continue;
						} else {
							int resultFound = loadPageContent(index + 1, true);
							if (resultFound != -1) {
								index = resultFound + 1;
								isEvenOddSame = false;
							} else {
								isPagesDone = true;
								continue;
							}
						}
					}
				}
			} else {
				// The break right after remove avoids advancing the iterator over a modified
				// HashSet, which would throw ConcurrentModificationException.
				Iterator<String> itr = mItemList.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					mFileLoader.loadFile(key);
					mItemList.remove(key);
					break;
				}
			}
			Thread.sleep(100);
		}

		mHandler.sendMessage(mHandler.obtainMessage(953));

	}

	/*
	 * Load page contents from Store. Start loading from indexPrevNext and
	 * continue moving up or down based on isnext true or false.
	 */
	private int loadPageContent(int indexPrevNext, boolean isNext) throws Throwable {
		// Returns the first page index from indexPrevNext in the given direction that still had
		// keys to load, or -1 when the start is out of range or no page qualifies.
		if (indexPrevNext < 0 || indexPrevNext >= mDRPActivity.getPages().size()) {
			return -1;
		}
		if (isNext) {
			for (int i = indexPrevNext; i < mDRPActivity.getPages().size(); i++) {
				if (loadCurrentPageContents(i)) {
					return i;
				}
			}
		} else {
			for (int i = indexPrevNext; i >= 0; i--) {
				if (loadCurrentPageContents(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/*
	 * Load page contents of a given page.
	 */
	private boolean loadCurrentPageContents(int index) throws Throwable {
		// A page whose keys are all gone returns false, which lets loadPageContent step past pages
		// that are already loaded.
		boolean hasEntriesLeft = false;
		Page page = mDRPActivity.getPages().get(index);
		// Check store for Image.
		String image = page.getImage();
		if (mItemList.contains(image)) {
			mFileLoader.loadFile(image);
			mItemList.remove(image);
			hasEntriesLeft = true;
			Thread.sleep(100);
		}
		// Check store for Thumbnail.
		String thumbnailUrl = page.getThumbnail();
		// Thumbnails are loaded and removed from the set, like images and article links.
		if (mItemList.contains(thumbnailUrl)) {
			mFileLoader.loadFile(thumbnailUrl);
			mItemList.remove(thumbnailUrl);
			hasEntriesLeft = true;
		}

		// Load Article links.
		if (!page.getArticles().isEmpty()) {
			for (Page.ArticleLink articleLink : page.getArticles()) {
				String key = articleLink.getLink();
				if (mItemList.contains(key)) {
					mFileLoader.loadFile(key);
					mItemList.remove(key);
					hasEntriesLeft = true;
					Thread.sleep(100);
				}
			}
		}
		return hasEntriesLeft;
	}

	@Override
	protected android.os.Message getMessage(int awhat) {
		// Returning null makes BaseTask send empty 5000 and 5001 messages.
		return null;
	}

}
