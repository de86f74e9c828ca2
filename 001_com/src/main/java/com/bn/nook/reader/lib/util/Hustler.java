/*
 * Supplies rendered page bitmaps to a page-turn view by driving a reader engine: it moves the
 * engine to a known location, steps it a counted number of pages, renders into a BitWrapper and
 * overlays note icons and video or audio poster images. It is also registered as the engine's
 * video callback, so image and video placements reported while a page renders are collected into
 * per-page lists found by location or screen number. One shared instance holds the current screen
 * number, the last successfully loaded location and a screen-to-location cache that is trimmed
 * around the current screen after every successful fetch. onInit must run before any fetch or
 * lookup, because it creates the lists and the cache that onReset sets to null.
 */
package com.bn.nook.reader.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import bitmaps.BitmapReference;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.controller.NavigationManager;
import com.bn.nook.reader.lib.curlOGL.CurlManager;
import com.bn.nook.reader.lib.interfaces.EpubVideoInterface;
import com.bn.nook.reader.lib.interfaces.NavigationManagerInterface;
import com.bn.nook.reader.lib.interfaces.PageInterface;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.model.Note;
import com.bn.nook.reader.lib.model.Page;
import com.bn.nook.reader.lib.model.enhanced.BookImage;
import com.bn.nook.reader.lib.model.enhanced.EpubVideo;
import com.bn.nook.reader.lib.ugc.UGCTasks;
import com.draverel.util.AdobeNativeInterface;
import com.draverel.util.AdobeVideoInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Hustler implements AdobeVideoInterface {
	/**
	 * Reassigned from the UI constants each time createRefreshedBitwrapper runs.
	 */
	public static int HI_RES = 0;
	/**
	 * Created on the first call to getInstance and then shared by every caller.
	 */
	private static Hustler sInstance = null;
	private static final String TAG = Hustler.class.getSimpleName();
	
	private Bitmap mBitmap;
	/**
	 * Stays false during the first fetches; while false, getNextPage and getPrevPage do not move
	 * mScreenNumberCurrent, so the neighbouring pages fill around a fixed screen.
	 */
	private boolean mIsLoaded;
	private boolean mIsPDF;
	/**
	 * Counts fetches while mIsLoaded is false; with MAX_CACHE_SIZE 5, the fifth fetch makes
	 * mLoadAttempt 5 > 4 and sets mIsLoaded.
	 */
	private int mLoadAttempt;
	/**
	 * Start location recorded by onInit; used as the stepping base until some page has loaded with
	 * a location.
	 */
	private String mLocationBase;
	/**
	 * Maps a screen number to the engine location shown on that screen; postBitmapFetch keeps only
	 * a window of entries around the current screen.
	 */
	private HashMap<Integer, String> mLocationCache;
	private String mLocationCurrent;
	/**
	 * Location and screen number of the last page that rendered with a location; next and previous
	 * fetches step from here, which keeps the step count small.
	 */
	private String mLocationLastLoaded;
	private NavigationManagerInterface mNavigationManagerInterface;
	private ArrayList<Page> mPagesImage;
	private ArrayList<PageInterface> mPagesVideo;
	/**
	 * Poster path reported by the engine, held until the next setVideo call consumes it.
	 */
	private String mPosterImagePath;
	private int mScreenNumberCurrent;
	/**
	 * Screen number of the page being processed, so engine callbacks arriving during rendering tag
	 * newly created pages with it.
	 */
	private int mScreenNumberLastAttempted;
	private int mScreenNumberLastLoaded;

	public static Hustler getInstance() {
		if (sInstance == null) {
			sInstance = new Hustler();
		}
		return sInstance;
	}

	/**
	 * Relative shift of the current screen, for example -1 to step back one screen without
	 * rendering.
	 */
	public void adjustCurrentScreenNumber(int val) {
		mScreenNumberCurrent += val;
	}
	
	@Override
	public void endOfTextChapterReached(double lastChapterStart) {
		Book book = Book.getInstance();
		book.setLastChapterStart(lastChapterStart);
	}

	/**
	 * viewMode 1 re-renders the bitmap cached under the current screen. viewMode 2 re-renders the
	 * two pages at location1 and location2 and needs both to be non-null. Only the first of the
	 * two gets the landscape title bitmap.
	 */
	public void fillPage(HashMap<Integer, BitWrapper> availableBitmaps,
			int viewMode, String location1, String location2) {
		BitWrapper bw = null;

		if (viewMode == 1) {
			bw = availableBitmaps.get(mScreenNumberCurrent);

			if (bw != null) {
				createRefreshedBitwrapper(bw);
				Helper.getInstance().addTitleBitmapForPortrait(bw);
				bw.syncBitmapToBuffer();
			}
		} else if (viewMode == 2) {
			if (location1 != null && location2 != null) {
				com.bn.nook.reader.controller.NavigationManager navMgr = ReaderApplication.getNavigationManagerIface();
				bw = navMgr.getImageAtLoc(location1);

				if (bw != null) {
					// The engine must sit on this location first, because
					// createRefreshedBitwrapper renders whatever page the engine is on.
					ReaderApplication.getReaderEngineInterface().goToLocation(location1);
					createRefreshedBitwrapper(bw);
					Helper.getInstance().addTitleBitmapForLandscape(1, bw);
					bw.syncBitmapToBuffer();
				}

				navMgr = ReaderApplication.getNavigationManagerIface();
				bw = navMgr.getImageAtLoc(location2);

				if (bw != null) {
					ReaderApplication.getReaderEngineInterface().goToLocation(location2);
					createRefreshedBitwrapper(bw);
					bw.syncBitmapToBuffer();
				}
			}
		}
	}

	public String getCurrentLocation() {
		return mLocationCurrent;
	}

	/**
	 * Requests the current screen with no base location and an offset of 0, so processPageLoad
	 * does not move the engine. mBitmap is cleared first so that it only ever holds this fetch's
	 * result.
	 */
	public void getCurrentPage(BitWrapper bwrap) {
		bwrap.setParameters(null, 0, mScreenNumberCurrent);
		processPageLoad(bwrap);
		mBitmap = null;

		if (bwrap.getBitmap() != null) {
			mLocationLastLoaded = bwrap.getLocation();
			mBitmap = bwrap.getBitmap();
			mScreenNumberLastLoaded = bwrap.getScreenNumber();
		}

		postBitmapFetch(bwrap, mScreenNumberCurrent);
	}

	public int getCurrentScreenNumber() {
		return mScreenNumberCurrent;
	}

	/**
	 * Scans the whole list and keeps the last match, so with duplicate screen numbers the page
	 * added latest wins.
	 */
	public Page getImagePage(int page) {
		synchronized (mPagesImage) {
			Page retval = null;

			for (Page pg : mPagesImage) {
				if (pg.getScreenNumber() == page) {
					retval = pg;
				}
			}

			return retval;
		}
	}

	/**
	 * Returns the first page whose location equals loc; a null loc never matches.
	 */
	public Page getImagePage(String loc) {
		if (mPagesImage != null) {
			synchronized (mPagesImage) {
				for (Page pg : mPagesImage) {
					String pgloc = pg.getLocation();

					if (pgloc != null && loc != null && pgloc.equals(loc)) {
						return pg;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Null when the screen was never fetched or has been trimmed out of the cache.
	 */
	public String getLocation(int screenNumber) {
		String t = null;

		synchronized (mLocationCache) {
			t = mLocationCache.get(screenNumber);
		}

		return t;
	}

	/**
	 * Once warm-up ends, the current screen advances first and the page after it is fetched. A
	 * wrapper set up for the page-turn cache, when MAX_CACHE_SIZE is 5, instead names its own
	 * target page. The engine then steps forward from the last loaded location by the distance
	 * between the two screen numbers.
	 */
	public void getNextPage(BitWrapper bmpH) {
		boolean closeToEnding = false;		
		if (bmpH.isInitForCurl() && NavigationManager.Curl.MAX_CACHE_SIZE == 5) {
			closeToEnding = true;
		}
		
		if (mIsLoaded) {
			++mScreenNumberCurrent;
		}
		
		int target;

		if (closeToEnding) {
			target = bmpH.getPage();
		} else {
			target = mScreenNumberCurrent + 1;
		}

		String location2;

		if (mLocationLastLoaded != null) {
			location2 = mLocationLastLoaded;
		} else {
			location2 = mLocationBase;
		}

		int location3;

		if (mLocationLastLoaded != null) {
			location3 = mScreenNumberLastLoaded;
		} else {
			location3 = 0;
		}

		int location4;
		// Example: last loaded screen 3 and target 5 give a distance of 2, so processPageLoad goes
		// to screen 3's location and calls getNextPage twice.
		location4 = target - location3;
		if (location4 < 0) {
			location4 *= -1;
		}

		bmpH.setParameters(location2, location4, target);
		processPageLoad(bmpH);

		if (bmpH.getBitmap() != null && bmpH.getLocation() != null) {
			mLocationLastLoaded = bmpH.getLocation();
			mScreenNumberLastLoaded = bmpH.getScreenNumber();
		}

		// The cache key matches the target chosen above, so the location is filed under the screen
		// it was rendered for.
		int pageNumber =  mScreenNumberCurrent + 1;
		if (closeToEnding)
		{
			pageNumber = bmpH.getPage();
		}

		postBitmapFetch(bmpH, pageNumber);		
	}

	/**
	 * Fits the engine's natural page size into the viewport using the smaller of the two ratios.
	 * Example: natural 600x800 in a 1200x1200 viewport gives wRatio 2 and hRatio 1.5, so mult is
	 * 1.5 and naturalSize becomes 900x1200. Two-page landscape always uses 1.0.
	 */
	public float getPDFSize(PointF naturalSize) {
		/*
		 * Find out what dimension is our limiting factor relative to the
		 * natural size
		 */
		double[] size = ReaderApplication.getReaderEngineInterface().getNaturalSize();
		float wRatio = ReaderApplication.getActivity().getViewportWidth() / (float) size[0];
		float hRatio = ReaderApplication.getActivity().getViewportHeight() / (float) size[1];
		float mult;

		if (ReaderApplication.getActivity().is2pageModeOn() && ReaderApplication.getActivity().isLandscape()) {
			mult = 1.0F;
		} else {
			if (hRatio < wRatio) {
				// height is limiting
				mult = hRatio;
			} else {
				// width is limiting
				mult = wRatio;
			}
		}

		naturalSize.x = Math.round((float) size[0] * mult);
		naturalSize.y = Math.round((float) size[1] * mult);
		return mult;
	}

	/**
	 * Mirrors getNextPage going backward: the current screen drops first, the target is one below
	 * it, and the step count is measured down from the last loaded screen.
	 */
	public void getPrevPage(BitWrapper bmpH) {
		boolean closeToEnding = false;	
		if (bmpH.isInitForCurl() && NavigationManager.Curl.MAX_CACHE_SIZE == 5) {
			closeToEnding = true;
		}
		
		if (mIsLoaded) {
			--mScreenNumberCurrent;
		}

		int target;

		if (closeToEnding) {
			target = bmpH.getPage();
		} else {
			target = mScreenNumberCurrent - 1;
		}

		String location2;

		if (mLocationLastLoaded != null) {
			location2 = mLocationLastLoaded;
		} else {
			location2 = mLocationBase;
		}

		int location3;

		if (mLocationLastLoaded != null) {
			location3 = mScreenNumberLastLoaded;
		} else {
			location3 = 0;
		}

		int location4;
		location4 = location3 - target;
		if (location4 < 0) {
			location4 *= -1;
		}
		bmpH.setParameters(location2, location4, target);
		processPageLoad(bmpH);
		
		if (bmpH.getBitmap() != null && bmpH.getLocation() != null) {
			mLocationLastLoaded = bmpH.getLocation();
			mScreenNumberLastLoaded = bmpH.getScreenNumber();
		} 
		else {
			// When a backward fetch fails without a location in page-turn mode, the stepping base
			// moves to the cached page one screen after the target, or two screens after it if the
			// first is missing. If neither is cached, mLocationLastLoaded ends up null and the
			// next fetch steps from mLocationBase with a base screen of 0.
			if (ReaderApplication.getActivity().isCurlAnimationEnabled() && bmpH.getLocation() == null) {
				mLocationLastLoaded = getLocation(target + 1);

				if (mLocationLastLoaded == null) {
					mLocationLastLoaded = getLocation(target + 2);
					mScreenNumberLastLoaded = target + 2;
				} else {
					mScreenNumberLastLoaded = target + 1;
				}
			}
		}

		// Cache key for this fetch, matching the target chosen above.
		int branchTarget = mScreenNumberCurrent - 1;
		if (closeToEnding)
		{
			branchTarget = bmpH.getPage();
		}
		postBitmapFetch(bmpH, branchTarget);
	}

	/**
	 * Returns the first video page with this screen number, or null before onInit has created the
	 * list.
	 */
	public PageInterface getVideoPage(int page) {
		if (mPagesVideo != null) {
			synchronized (mPagesVideo) {
				for (PageInterface pg : mPagesVideo) {
					if (pg.getScreenNumber() == page) {
						return pg;
					}
				}
			}
		}

		return null;
	}

	public PageInterface getVideoPage(String loc) {
		if (mPagesVideo != null) {
			synchronized (mPagesVideo) {
				for (PageInterface pg : mPagesVideo) {					
					String pgloc = pg.getLocation();
					
					if (pgloc.equals(loc)) {
						return pg;
					}
				}
			}
		}
		return null;
	}

	public ArrayList<PageInterface> getVideoPages() {
		return mPagesVideo;
	}
	
	/**
	 * Returns nothing. Its only effect is to ask the curl manager for an out-of-sync refresh when
	 * the engine's location differs, ignoring case, from the location cached for the current
	 * screen and the page-turn animation is on.
	 */
	public void isCacheInSync() {
		String location = AdobeNativeInterface.getCurrentLocation();
		
		String cacheLoc = getLocation(mScreenNumberCurrent);
		
		if (!location.equalsIgnoreCase(cacheLoc) &&
			ReaderApplication.getActivity().isCurlAnimationEnabled()) {
			CurlManager curlMgr = CurlManager.getInstance();
			curlMgr.outOfSyncRefresh();
		}		
	}

	/**
	 * Resets first so that pages from an earlier book are cleaned up, then creates empty
	 * collections. It registers this object as the engine's video callback, so setImage and
	 * setVideo arrive here. It files the base location under screen 0, which is the current screen
	 * after the reset. PDFs use the screen start and other books use the current location.
	 */
	public void onInit(NavigationManagerInterface manager, boolean isPDF) {
		onReset();
		mNavigationManagerInterface = manager;
		mIsPDF = isPDF;
		mPagesVideo = new ArrayList<PageInterface>();
		mPagesImage = new ArrayList<Page>();
		mLocationCache = new HashMap<Integer, String>();
		ReaderApplication.getReaderEngineInterface().setVideoInterface(this);
		mLocationBase = isPDF ? ReaderApplication.getReaderEngineInterface().getScreenStart() : ReaderApplication
				.getReaderEngineInterface().getCurrentLocation();
		mLocationCache.put(mScreenNumberCurrent, mLocationBase);
	}

	/**
	 * Keeps pages within one screen of forScreen and removes and cleans up every other page; for
	 * forScreen 5, pages 4, 5 and 6 stay.
	 */
	public void releaseImagePage(int forScreen) {
		synchronized (mPagesImage) {
			Iterator<Page> it = mPagesImage.iterator();

			while (it.hasNext()) {
				Page pg = it.next();

				if (pg.getScreenNumber() >= forScreen - 1 && pg.getScreenNumber() <= forScreen + 1) {
					continue;
				}

				it.remove();
				pg.cleanupImages();
			}
		}
	}

	public void releaseVideoPage(int forScreen) {
		synchronized (mPagesVideo) {
			Iterator<PageInterface> it = mPagesVideo.iterator();

			while (it.hasNext()) {
				PageInterface pg = it.next();

				if (pg.getScreenNumber() >= forScreen - 1 && pg.getScreenNumber() <= forScreen + 1) {
					continue;
				}

				it.remove();
				pg.cleanupVideos();
			}
		}
	}

	/**
	 * Removes only pages at the given location that lie outside currentPage ± MAX_CACHE_SIZE/2.
	 * With 5, integer division gives a delta of 2, so screens currentPage-2 to currentPage+2 are
	 * kept even when their location matches.
	 */
	public void releaseVideoPage(String location, int currentPage) {
		synchronized (mPagesVideo) {

			Iterator<PageInterface> it = mPagesVideo.iterator();

			while (it.hasNext()) {
				PageInterface pg = it.next();
				String pgloc = pg.getLocation();

				boolean release = true;

				int delta = NavigationManager.Curl.MAX_CACHE_SIZE / 2;

				if (pg.getScreenNumber() >= currentPage - delta && pg.getScreenNumber() <= currentPage + delta) {
					release = false;
				}
				
				if (release && pgloc != null && pgloc.equals(location)) {
					it.remove();
					pg.cleanupVideos();
				}
			}
		}
	}

	public void setCurrentScreenNumber(int screenNumber) {
		mScreenNumberCurrent = screenNumber;
	}

	@Override
	public void setImage(String path, int x, int y, int w, int h) {
		String location;

		if (mIsPDF) {
			location = ReaderApplication.getReaderEngineInterface().getScreenStart();
		} else {
			location = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
		}

		Page pg = getImagePage(location);

		if (pg == null) {
			pg = new Page(location, mScreenNumberLastAttempted);

			if (mPagesImage != null) {
				synchronized (mPagesImage) {
					mPagesImage.add(pg);
				}

				pg.setImage(path, x, y, w, h);
			}
		} else {
			Vector<BookImage> vi = pg.getBookImages();

			if (vi != null && vi.size() > 0) {
				for (BookImage bi : vi) {
					if (bi.isEqual(x, y, w, h, path)) {
						return;
					}
				}
			}

			pg.setImage(path, x, y, w, h);
		}
	}

	@Override
	public void setPosterImage(String path) {
		mPosterImagePath = path;
	}

	@Override
	public void setVideo(String path, int x, int y, int w, int h, int origW, int origH, int playFlags) {
		Book.getInstance().setDefinitelyVPUB(true);
		
		String posterImagePath = null;
		String location;

		if (mIsPDF) {
			location = ReaderApplication.getReaderEngineInterface().getScreenStart();
		} else {
			location = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
		}

		
		PageInterface actualPage = getVideoPage(location);
		
		if (actualPage == null) {
			PageInterface pg = new Page(location, mScreenNumberLastAttempted);

			synchronized (mPagesVideo) {
				mPagesVideo.add(pg);
			}

			if (mPosterImagePath != null) {
				// Copying and then clearing the pending path attaches a poster to only one video;
				// later videos without their own poster get none.
				posterImagePath = new String(mPosterImagePath);
				mPosterImagePath = null;
			}

			pg.setVideo(path, posterImagePath, location, x, y, w, h, origW, origH, playFlags);			
		} else {			
			Vector<EpubVideoInterface> vi = actualPage.getEpubVideo();

			if (vi != null && vi.size() > 0) {
				for (EpubVideoInterface bi : vi) {
					if (bi.isEqual(x, y, w, h, path)) {
						return;
					}
				}
			}

			if (mPosterImagePath != null) {
				posterImagePath = new String(mPosterImagePath);
				mPosterImagePath = null;
			}

			actualPage.setVideo(path, posterImagePath, location, x, y, w, h, origW, origH, playFlags);
		}
	}
	
	public void takeScreenShot(String path) {

	}

	/**
	 * For each video on the wrapper's page, the poster is decoded and scaled to the video's
	 * rectangle and composited onto the wrapper's bitmap, followed by a play icon. A missing or
	 * undecodable poster falls back to the bundled audio or video image, chosen by file extension.
	 */
	private void addVideoPosterImages(BitWrapper bw) {
		if (bw == null) return; 
		if (bw.getLocation() == null) return;
		if (bw.getBitmap() == null) return;

		// Now go through and add any images that might be needed
		PageInterface pg = getVideoPage(bw.getLocation());

		if (pg != null) {
			Vector<EpubVideoInterface> videos = pg.getEpubVideo();

			if (videos != null && videos.size() > 0) {
				for (EpubVideoInterface video : videos) {
					String path = video.getPosterImagePath();
					String videoPath = video.getPath();
					Bitmap b;
					boolean isMedia = videoPath.endsWith("mp3") || videoPath.endsWith("aac") ||
									  videoPath.endsWith("m4a") || videoPath.endsWith("ogg") ||
									  videoPath.endsWith("wav");
					
					
					// Both scales are 1.0, so the +0.5 rounding leaves the integer coordinates
					// unchanged.
					float xScale = 1.0F;
					float yScale = 1.0F;

					int x = (int) (video.getX() * xScale + 0.5);
					int y = (int) (video.getY() * yScale + 0.5);

					int w = (int) (video.getW() * xScale + 0.5);
					// Example: a video 300 high gives h = 235, and an audio item 300 high gives h
					// = 283.
					int h = (int) ((video.getH() - (isMedia ? 17 : 65)) * yScale + 0.5);

					if (path != null) {
						b = BitmapFactory.decodeFile(path);

						if (b != null) {
							if (b.getWidth() != w || b.getHeight() != h) {
								b = Bitmap.createScaledBitmap(b, w, h, false);
							}
						} else {
							if (isMedia) {
								b = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
										R.drawable.audio_poster);

								if (b.getWidth() != w || b.getHeight() != h) {
									b = Bitmap.createScaledBitmap(b, w, h, false);
								}
							} else {
								b = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
										R.drawable.video_poster);

								if (b.getWidth() != w || b.getHeight() != h) {
									b = Bitmap.createScaledBitmap(b, w, h, false);
								}
							}
						}
					} else {
						if (isMedia) {
							b = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
									R.drawable.audio_poster);

							if (b.getWidth() != w || b.getHeight() != h) {
								b = Bitmap.createScaledBitmap(b, w, h, false);
							}
						} else {
							b = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
									R.drawable.video_poster);

							if (b.getWidth() != w || b.getHeight() != h) {
								b = Bitmap.createScaledBitmap(b, w, h, false);
							}
						}
					}

					// Each video's composite replaces the wrapper's bitmap, so the overlays of
					// several videos accumulate on one image.
					Bitmap tempB = bw.getBitmap();

					if (tempB != null) {
						tempB = Helper.getInstance().getCompositeBitmap(tempB, b, x, y);

						b = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
								R.drawable.m_video_large_play);

						if (xScale != 1.0 || yScale != 1.0) {
							b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * xScale),
									(int) (b.getHeight() * yScale), false);
						}

						int deltaX = (int) (40.0F * xScale);
						int deltaY = (int) (40.0F * yScale);
						int vColor = (int) (17.0F * yScale);
						// Offsets the icon from the rectangle's centre by 40 pixels; with w 200
						// and x 10, the icon's x is 100 + 10 - 40 = 70.
						x = (int) (0.5 * w) + x - deltaX;
						y = (int) (0.5 * h) + y - deltaY;
						tempB = Helper.getInstance().getCompositeBitmap(tempB, b, x, y);

						bw.setBitmap(tempB);
					}
				}
			}
		}
	}

	/**
	 * Renders the engine's current page into the wrapper's byte buffer, using the existing
	 * bitmap's width as the row width, and copies it into the bitmap. It then draws one note
	 * indicator per note at that note's y offset. The wrapper must already hold a bitmap.
	 */
	private void createRefreshedBitwrapper(BitWrapper bw) {
		HI_RES = ReaderCommonUIConstants.getInstance().getHI_RES();
		
		if (bw != null) {
			ReaderApplication.getReaderEngineInterface().renderPageToBuffer(bw.getByteBuffer().array(), 0, bw.getBitmap().getWidth());
			bw.syncBufferToBitmap();
			bw.setScreenStart();

			Bitmap b = bw.getBitmap();

			// For Note Icons
			ArrayList<Note> noteIcons = retrieveAllNoteIcons();
			if (noteIcons != null && !noteIcons.isEmpty()) {
				for (Note n : noteIcons) {
					Bitmap tempB = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
							R.drawable.bn_ic_note_indicator_normal);
					// The indicator's right edge is aligned with the right edge of the page-turn
					// width.
					int xOffSet = ReaderApplication.getActivity().getWidthInCurlMode() - tempB.getWidth();
					int yOffSet = n.getYOffset();
					b = Helper.getInstance().getCompositeBitmap(b, tempB, xOffSet, yOffSet);
				}
			}

			bw.setBitmap(b);
			addVideoPosterImages(bw);
			bw.setBitmap(b);
		}
	}

	/**
	 * Calls cleanup on every cached page before dropping the lists, then returns all counters to 0
	 * and all locations to null; after this, lookups fail until onInit runs again.
	 */
	private void onReset() {
		if (mPagesVideo != null) {
			// OK, time to clean up
			synchronized (mPagesVideo) {
				for (PageInterface p : mPagesVideo) {
					p.cleanupVideos();
				}
				mPagesVideo.clear();
				mPagesVideo = null;
			}
		}

		if (mPagesImage != null) {
			synchronized (mPagesImage) {
				for (Page p : mPagesImage) {
					p.cleanupImages();
				}
				mPagesImage.clear();
				mPagesImage = null;
			}
		}

		if (mLocationCache != null) {
			synchronized (mLocationCache) {
				mLocationCache.clear();
			}
		}

		mIsLoaded = false;
		mIsPDF = false;
		mLoadAttempt = 0;
		mLocationBase = null;
		mLocationCache = null;
		mLocationCurrent = null;
		mLocationLastLoaded = null;
		mPagesImage = null;
		mPagesVideo = null;
		mPosterImagePath = null;
		mScreenNumberCurrent = 0;
		mScreenNumberLastAttempted = 0;
		mScreenNumberLastLoaded = 0;
	}

	/**
	 * On success, files the wrapper's location under pageLookup and then returns the engine to the
	 * current screen's location, because fetching a neighbour left the engine elsewhere. Cache
	 * keys outside curPage ± MAX_CACHE_SIZE/2 are then dropped; with 5 and curPage 10, screens 8
	 * to 12 stay.
	 */
	private void postBitmapFetch(BitWrapper bwrap, int pageLookup) {
		if (bwrap.getBitmap() != null && mLocationCache != null) {
			mLocationCache.put(pageLookup, bwrap.getLocation());
			String loc = getLocation(mScreenNumberCurrent);

			if (loc != null) {
				ReaderApplication.getReaderEngineInterface().goToLocation(loc);
				mLocationCurrent = loc;

				ArrayList<Integer> items2Delete = new ArrayList<Integer>();

				Set<Integer> set = mLocationCache.keySet();
				Iterator<Integer> itr = set.iterator();
				int curPage;

				// With a cache size of 5 and a wrapper not set up for page turning, the window
				// centres on the navigation manager's position instead of this object's current
				// screen.
				if (NavigationManager.Curl.MAX_CACHE_SIZE == 5 && !bwrap.isInitForCurl() ) {
					curPage = mNavigationManagerInterface.getCurrentPosition();					
				}
				else {
					curPage = mScreenNumberCurrent;					
				}

				while (itr.hasNext()) {
					int position = itr.next();

					if (position < curPage - NavigationManager.Curl.MAX_CACHE_SIZE/2 || 
						position > NavigationManager.Curl.MAX_CACHE_SIZE/2 + curPage) {
						items2Delete.add(position);
					}
				}

				// Keys are collected during the keySet walk and removed afterwards, because
				// removing from the map while iterating its key set would break the iterator.
				for (int i = 0; i < items2Delete.size(); ++i) {
					Integer t = items2Delete.get(i);
					mLocationCache.remove(t);
				}
			}
		}

		// Counting runs even when the fetch failed, so warm-up ends after a fixed number of
		// attempts and not after a fixed number of successes.
		if (!mIsLoaded) {
			++mLoadAttempt;

			if (mLoadAttempt > NavigationManager.Curl.MAX_CACHE_SIZE - 1) {
				mIsLoaded = true;
			}
		}
	}

	/**
	 * Page type 1 leaves the engine where it is. Types 0 and 2 go to the base location and step
	 * back or forward once for each unit of distance, and any failed step marks the page as not
	 * loaded. A loaded page is then rendered in one of two ways, and a failed one tells the
	 * navigation manager that it hit the start or the end.
	 */
	private void processPageLoad(BitWrapper bwrap) {
		EpubVideo.sCurrentVideoFile = null;
		String loc = bwrap.getBaseLocation();
		int distance = bwrap.getOffsetFromBase();
		boolean loaded = true;
		// Set before rendering so that callbacks fired during the render tag new image and video
		// pages with this screen.
		mScreenNumberLastAttempted = bwrap.getScreenNumber();

		// page type: 0 = previous, 1 = current, 2 = next
		switch (bwrap.getPageType()) {
		case 1:
			if (mIsPDF) {
				// The returned location is discarded here; screenStart is read again after the
				// switch.
				ReaderApplication.getReaderEngineInterface().getScreenStart();
			} else {
				ReaderApplication.getReaderEngineInterface().getCurrentLocation();
			}

			break;

		case 0:
			ReaderApplication.getReaderEngineInterface().goToLocation(loc);

			for (int x = 0; x < distance; ++x) {
				if (!ReaderApplication.getReaderEngineInterface().getPreviousPage()) {
					bwrap.setLoaded(false, null, null);
					loaded = false;
				}
			}

			break;

		case 2:
			ReaderApplication.getReaderEngineInterface().goToLocation(loc);

			for (int x = 0; x < distance; ++x) {
				if (!ReaderApplication.getReaderEngineInterface().getNextPage()) {
					bwrap.setLoaded(false, null, null);
					loaded = false;
				}
			}

			break;
		}

		if (loaded) {
			String screenStart;

			if (mIsPDF) {
				screenStart = ReaderApplication.getReaderEngineInterface().getScreenStart();
			} else {
				screenStart = ReaderApplication.getReaderEngineInterface().getCurrentLocation();
			}

			if (ReaderApplication.getActivity().isCurlAnimationEnabled()) {
				if (mIsPDF) {
					PointF naturalSize = new PointF();
					float scale;
					scale = getPDFSize(naturalSize);
					ReaderApplication.getReaderEngineInterface().setScale(scale, naturalSize.x, naturalSize.y);
				}

				// The old bitmap is recycled before a new RGB_565 bitmap of the page-turn size
				// replaces it.
				bwrap.recycle();

				bwrap.setBitmap(Bitmap.createBitmap(ReaderApplication.getActivity().getWidthInCurlMode(),
							ReaderApplication.getActivity().getHeightInCurlMode(), Bitmap.Config.RGB_565));

				ReaderApplication.getReaderEngineInterface().renderPageToBuffer(bwrap.getByteBuffer().array(), 0, bwrap.getBitmap().getWidth());


				bwrap.syncBufferToBitmap();

				bwrap.setScreenStart();
				Helper.getInstance().addTitleBitmapForPortrait(bwrap);
				Bitmap b = bwrap.getBitmap();

				// For Note Icon
				ArrayList<Note> noteIcons = retrieveAllNoteIcons();
				if (noteIcons != null && !noteIcons.isEmpty()) {
					for (Note n : noteIcons) {
						Bitmap tempB = BitmapFactory.decodeResource(ReaderApplication.getActivity().getResources(),
								R.drawable.bn_ic_note_indicator_normal);
						int xOffSet = ReaderApplication.getActivity().getWidthInCurlMode() - tempB.getWidth();
						int yOffSet = n.getYOffset();
						b = Helper.getInstance().getCompositeBitmap(b, tempB, xOffSet, yOffSet);
					}
				}

				// The location has to be set before addVideoPosterImages, which returns at once
				// when the wrapper has no location.
				bwrap.setLoaded(true, screenStart, null);
				addVideoPosterImages(bwrap);
				bwrap.setBitmap(b);
				bwrap.syncBitmapToBuffer();
			} 
			else {
				try {
					/*
					 * Figure out what the current bounds should be. If this is
					 * a pdf, they an be different than the current bounds to
					 * avoid wasting memory.
					 */
					int width;
					int height;
					PointF naturalSize;
					float scale;

					if (mIsPDF) {
						naturalSize = new PointF();
						scale = getPDFSize(naturalSize);
						width = (int) naturalSize.x;
						height = (int) naturalSize.y;
						ReaderApplication.getReaderEngineInterface().setScale(scale, width, height);
					} else {
						width = ReaderApplication.getActivity().getViewportWidth();
						height = ReaderApplication.getActivity().getViewportHeight();
						naturalSize = (new PointF(width, height));
					}

					/*
					 * If we have a bitmap and it is the correct size, then use
					 * if. otherwise make a new one
					 */
					Bitmap tempBitmap = bwrap.getBitmap();

					// An existing bitmap is reused only at the exact target size; a PDF target is
					// the scaled natural size and not the full viewport.
					if (tempBitmap != null && (tempBitmap.getWidth() != width || tempBitmap.getHeight() != height)) {
						tempBitmap.recycle();
						tempBitmap = null;
					}

					if (tempBitmap == null) {
						bwrap.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
					}

					ReaderApplication.getReaderEngineInterface().renderToBitmap(BitmapReference.obtain(bwrap.getBitmap(), "Hustler.loadPage"));
					bwrap.setLoaded(true, screenStart, naturalSize);
				}catch(Exception e){
					Log.d(TAG, "processPageLoad: " + e.getMessage());
				}
			}
		} else {
			// Only types 0 and 2 can fail, because type 1 performs no steps.
			switch (bwrap.getPageType()) {
			case 0:
				mNavigationManagerInterface.setMinReached();
				break;

			case 2:
				mNavigationManagerInterface.setMaxReached();
				break;
			}

			bwrap.setLoaded(false, null, null);
		}
	}
	
	/**
	 * Returns null when highlights are hidden, and callers then draw no note indicators.
	 */
	private ArrayList<Note> retrieveAllNoteIcons() {
		// Get All note indicators from DB and draw them in image view
		if (UGCTasks.getInstance().isShowHighlights()) {
			return ReaderApplication.getNavigationManagerIface().getAllNoteIcons();
		}
		return null;
	}
}
