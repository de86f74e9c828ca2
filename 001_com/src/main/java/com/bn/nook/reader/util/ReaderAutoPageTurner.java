/*
 * Runs test sessions on the reader, started by a hidden volume-key gesture or by an intent. The
 * page-turn test taps near the right screen edge at a chosen interval. The random stress tests
 * change chapter, font size, font face, theme or page. verifySecretMotion counts alternating
 * volume up and down presses, and a completed gesture either creates the instance and opens a
 * chain of dialogs or offers to stop the test. Each dialog handler stores a static setting and
 * shows the next dialog. The page-turn and stress threads hold a screen wake lock and poll the
 * shared static flag and deadline, writing empty marker files or one appended log under the
 * measurements directory.
 */
package com.bn.nook.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.reader.activities.ReaderActivity;
import android.app.AlertDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Helper specifically designed for testing page turn scenario
 * 
 * 'Turn on/off' - secret motion 
 */
public class ReaderAutoPageTurner {
	
	/**
	 * Output directory; createFolder makes it, and logTestInfoToFile creates time-prefixed files
	 * directly inside it.
	 */
	private static final String mPath = PlatformIface.getBuiltinUserStorageDirectory()
			+ "/measurements/";
	/**
	 * One append-only log shared by both stress tests; it is created on first write, which only
	 * succeeds if the measurements directory already exists.
	 */
	private static final String mPathStressTest = PlatformIface.getBuiltinUserStorageDirectory()
			+ "/measurements/rmsdk_stresstest.log";

	/**
	 * Set when a gesture or intent starts a setup, and set back to null on cancel, stop or a
	 * finished timed test; while it is null, the next completed gesture begins a new setup instead
	 * of offering to stop.
	 */
	private static ReaderAutoPageTurner mInstance = null;
	/**
	 * Page-turn step delay in milliseconds, set by the delay dialog; a value above 10000 also
	 * turns on marker-file logging in the worker thread.
	 */
	private static long mDelay = 0;
	/**
	 * Stays 0 until the stress delay dialog picks a value of 3000 to 8000 ms; the stress loop
	 * sleeps this long after each action.
	 */
	private static long mStressTestDelayMs = 0;
	/**
	 * Static, so each new instance replaces the activity used by all dialogs and worker threads.
	 */
	private static ReaderActivity mActivity;
	private static Random random = new Random(System.currentTimeMillis());
	private static AlertDialog mPageTurnTestStartCancel;
	private static AlertDialog mPageTurnTestDurationDelay;
	private static AlertDialog mPageTurnDelay;
	private static AlertDialog mStressTestDelay;
	private static AlertDialog mSelectTestType;
	/**
	 * Loop condition polled by the page-turn and stress threads; the start handlers flip it, and
	 * the stop dialog clears it so a loop ends after its current sleep.
	 */
	private static boolean mShouldWorkPT;
	private static boolean mIsUpNext = true; // up or down - if false - we are expecting vol down
	private static int mUpCounter;
	private static int mDownCounter;
	/**
	 * Start of the 10-second gesture window; 0 only before the first key press ever seen.
	 */
	private static long mSecretMotionStartTime;
	private AlertDialog mStressTestStartCancel;
	/**
	 * Absolute deadline in epoch milliseconds, or -1 for no limit; the worker loop treats any
	 * negative value as unlimited.
	 */
	private static long mTestStopTime;
	
	public static ReaderAutoPageTurner getInstance() {
		return mInstance;
	}
	
	public static long getTestStepDelay() {
		return mDelay;
	}

	/**
	 * Formats the current time as day.month.year_hour.minute.second.millis; logTestInfoToFile uses
	 * it as the file name prefix.
	 */
	public static String getTimeString() {
		DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy_hh.mm.ss.SSS");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return formatter.format(calendar.getTime());
	}

	/**
	 * Presses must alternate starting with volume up, so the counts go 1/0, 1/1, 2/1 and so on;
	 * the check first passes on the fourth volume down, the eighth valid press, when both counts
	 * are 4.
	 */
	public static boolean isSecretMotionCommitted() {
		return mDownCounter > 3 && mUpCounter > 3;
	}

	/**
	 * Duration in milliseconds, or -1 for no limit.
	 * @param delay
	 */
	public static void setTestDuration(long delay) {
		// For example, a delay of 60000 chosen at time T gives a deadline of T + 60000, while -1
		// is stored as is and means the loop never times out.
		if (delay == -1) {
			mTestStopTime = -1;
		} else {
			mTestStopTime = System.currentTimeMillis() + delay;
		}
	}


	public static void setTestStepDelay(long delay) {
		mDelay = delay;
	}

	/**
	 * Called for each key press. After a committed gesture, the counters are reset before starting
	 * or stopping, so the next gesture has to be entered in full again.
	 */
	public static void verifySecretMotion(int keyCode, ReaderActivity activity) {
		if (!isSecretMotionPartOkay(keyCode))
			return;
		if (!isSecretMotionCommitted() ) {
			return;
		}
		resetSecretMotion();
		ReaderAutoPageTurner instance = getInstance();
		if (instance  == null) {
			Log.i("################", " getInstance() == null : " + (getInstance() == null));
			// start() builds every dialog and shows the test-type choice; the instance stays set
			// until a cancel, a stop or a timed finish clears it.
			mInstance = new ReaderAutoPageTurner(activity);
			mInstance.start();
		} else {
			Log.i("################", " ``getInstance() == null : " + (getInstance() == null));
			//verify if test is running and offer to stop it
			getInstance().stop();
		}
	}
	 
	/**
	 * Builds a list dialog whose handler receives the index of the chosen item; the activity is
	 * set as the dialog's owner.
	 */
	private static  AlertDialog createAlertDialogue(final Activity activity, CharSequence[] items, String title, DialogInterface.OnClickListener clickHandler) {
		com.lorvoro.app.AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setItems(items, clickHandler);
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		return dialog;
	}

	/**
	 * mkdir creates only the last path element, so if the storage directory itself is missing, the
	 * folder is not made and only a message is logged; later file writes catch their own
	 * exceptions.
	 */
	private static void createFolder() {
		File f = new File(mPath);
		if (!f.exists())
		{
			if (f.mkdir())
			{
				Log.i("################", "The folder \"measurement\" was created.");
				Log.i("################", "The folder \"measurement\" was created.");
			}
			else
			{
				Log.i("################", "The folder \"measurement\" was not created.");
			}
		}
		else
		{
			Log.i("################", "The folder \"measurement\" exist already.");
		}
	}

	/**
	 * Item index to milliseconds: 0 gives 3000, then 5000, 10000, 15000, 30000, 60000, and 6 gives
	 * 180000; any other index keeps 1000. The handler then opens the duration dialog to continue
	 * the page-turn setup.
	 */
	private static DialogInterface.OnClickListener getSetPageTurnDelayClickHandler(final CharSequence[] items) {
		DialogInterface.OnClickListener handler = (dialog, item) -> {
            // user chose
            long pageTurnerDelay = 1000;
            switch (item) {
                case 0:
                    pageTurnerDelay = 3000;
                    break;
                case 1:
                    pageTurnerDelay = 5000;
                    break;
                case 2:
                    pageTurnerDelay = 10000;
                    break;
                case 3:
                    pageTurnerDelay = 15000;
                    break;
                case 4:
                    pageTurnerDelay = 30000;
                    break;
                case 5:
                    pageTurnerDelay = 60000;
                    break;
                case 6:
                    pageTurnerDelay = 180000;
                    break;
                default:
                    break;
            }
            setTestStepDelay(pageTurnerDelay);
            mPageTurnTestDurationDelay.show();
        };
		return handler;
	}

	/**
	 * Index 0 to 3 give 1, 5, 35 or 60 minutes, index 4 gives -1 for no limit, and any other index
	 * gives 6000 ms; the start/cancel dialog follows.
	 */
	private static DialogInterface.OnClickListener getSetPageTurnTestDurationClickHandler(final CharSequence[] items) {
		DialogInterface.OnClickListener handler = (dialog, item) -> {
            //user chose OPTION
            long pageTurnerTestDuration;
            switch (item) {
                case 0:
                    pageTurnerTestDuration = 60000; //1 min
                    break;
                case 1:
                    pageTurnerTestDuration = 300000; // 5 min
                    break;
                case 2:
                    pageTurnerTestDuration = 2100000; // 35 min
                    break;
                case 3:
                    pageTurnerTestDuration = 3600000;// 60 min
                    break;
                case 4:
                    pageTurnerTestDuration = -1;// Infinitely
                    break;
                default:
                    pageTurnerTestDuration = 6000;
                    break;
            }
            setTestDuration(pageTurnerTestDuration);
            mPageTurnTestStartCancel.show();
        };
		return handler;
	}

	/**
	 * Start flips the run flag instead of setting it, so the worker only loops if the flag was
	 * false beforehand. Cancel clears the instance and resets the gesture state.
	 */
	private DialogInterface.OnClickListener getStartCancelClickHandler(final CharSequence[] items) {
		DialogInterface.OnClickListener handler = (dialog, item) -> {
            if (item == 0) { // START
                mShouldWorkPT = !mShouldWorkPT;
                startPageTurnedInBackGround();
            } else if (item == 1) {
                Log.i("################", " !!! CANCEL !!!");
                Log.i("################", "Reseting state.");
                mInstance = null;
                resetSecretMotion();
            }
        };
		return handler;
	}

	/**
	 * Item 0 ("Stop the test") clears the run flag and the instance, so the next gesture starts a
	 * new setup; item 1 ("Continue test") changes nothing.
	 */
	private static DialogInterface.OnClickListener getStartStopClickHandler(final CharSequence[] items) {
		DialogInterface.OnClickListener handler = (dialog, item) -> {
            if (item == 0) { // start / stop
                mShouldWorkPT = false;
                mInstance = null;
            }
        };
		return handler;
	}

	/**
	 * Each reset restarts the 10-second window at the current time, and once the window has
	 * passed, the counters reset before the current key is checked. A key out of turn resets the
	 * gesture and is not counted itself. For example, pressing up twice rejects the second up, so
	 * the sequence only restarts on the next up.
	 */
	private static boolean isSecretMotionPartOkay(int keyCode) {
		Log.i("################", " mIsUpNext: " + mIsUpNext + " / mUpCounter: "+ mUpCounter + " / mDownCounter: " + mDownCounter);
		if (mSecretMotionStartTime == 0) {
			mSecretMotionStartTime = System.currentTimeMillis();
		}
		if ((System.currentTimeMillis() - mSecretMotionStartTime) > 10000) {
			resetSecretMotion();
		}
		if (mIsUpNext && KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			mUpCounter++;
			mIsUpNext = false;
		} else if (!mIsUpNext && KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			mDownCounter++;
			mIsUpNext = true;
		} else {
			resetSecretMotion();
			return false;
		}
		Log.i("################", " mIsUpNext: " + mIsUpNext + " / mUpCounter: "+ mUpCounter + " / mDownCounter: " + mDownCounter);
		return true;
	}

	/**
	 * Creates an empty file whose name carries the information. For example, "_pageIndex_3.12"
	 * becomes "<time>__pageIndex_3.12" in the measurements directory (note the double underscore).
	 * Nothing is written into the file, and an existing name is left as it is.
	 */
	private static void logTestInfoToFile(String path, boolean doLogging) {
		if (doLogging) {
			File file = new File(mPath + getTimeString() + "_" + path);
			Log.i("################", "PATH: " + file.getPath());
			try {
				if (file.createNewFile()) {
					Log.i("################", String.format("new file \"%s\" was created", file.getPath()));
				} else {
					Log.i("################", String.format("new file \"%s\" was not created", file.getPath()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.i("################", "ignored writing log to file");
		}

	}

	/**
	 * Opens, appends one line of the form "<epoch ms> : <text>" and closes the file on every call;
	 * both worker threads call it, and failures are only printed.
	 */
	private static void writeLogToSingleFile(String line) {
		File file = new File(mPathStressTest);
		FileWriter fw;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fw = new FileWriter(file, true);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(System.currentTimeMillis() + " : " + line + "\n");
			bw.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the counters, expects volume up next, and restarts the 10-second window at the
	 * current time.
	 */
	private static void resetSecretMotion() {
		Log.i("################", " Secret motion has been reset.");
		mDownCounter = 0;
		mUpCounter = 0;
		mIsUpNext = true;
		mSecretMotionStartTime = System.currentTimeMillis();
	}

	/**
	 * An interruption is printed and ignored, so the calling loop carries on with its next step.
	 */
	private static void sleep(long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acquires the wake lock on the calling thread; the worker thread releases it when its loop
	 * ends. Each pass asks the engine for the next page, records the position and taps the right
	 * edge, then waits one step.
	 */
	private void startPageTurnedInBackGround() {
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		final WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AUTO PAGE TURNER.");
		if (wl != null) {
		    if (!wl.isHeld()) {
		        wl.acquire();
		    }
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Logging is on only for the 15 s, 30 s, 1 min and 3 min step options, since they
				// are the only ones above 10000 ms.
				boolean doLogging = getTestStepDelay() > 10000 ? true : false;
				logTestInfoToFile("_TEST_STARTED", doLogging);
				// Continues while the run flag is set and either the deadline is still ahead or
				// the stop time is negative (unlimited).
				while (mShouldWorkPT && (mTestStopTime - System.currentTimeMillis() > 0 || mTestStopTime < 0)) {
					// turn page
					if (!ReaderActivity.getReaderEngine().getNextPage()) {
						mActivity.sendMessage(14, 1, 0, null);
					    sleep(getTestStepDelay());
					}
					// Keeps two decimals of position + 1: a position of 0.123456 gives 112.3456,
					// which rounds to 112 and becomes 1.12.
					double indexTmp = 100.0 * (ReaderActivity.getReaderEngine().getCurrentPagePosition() + 1.0);
					double pageIndex = Math.round(indexTmp) / 100.0;
					logTestInfoToFile("_pageIndex_" + pageIndex, doLogging);
					// tap near the right edge of the screen
					int x = mActivity.getWindowManager().getDefaultDisplay().getWidth() - 10;
					float y = 500;
					if (mActivity.getNavigationManager() != null) {
						mActivity.getNavigationManager().processOnSingleTapUp(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			      	}            
				    sleep(getTestStepDelay());

				}
				// Only a reached deadline counts as finished and clears the state here; a user
				// stop has already cleared the flag and the instance in the stop dialog's handler.
				if (mTestStopTime > 0 && System.currentTimeMillis() >= mTestStopTime) {
					mShouldWorkPT = false;
					mInstance = null;
					logTestInfoToFile("_TEST_FINISHED!", doLogging);
				} else {
					logTestInfoToFile("_TEST_WAS_STOPPED_BY_USER!", doLogging);
				}
				if (wl.isHeld()) {
			        wl.release();
			    }
			}
		};
		Thread thread = new Thread(run);
		thread.start();
	}

	/**
	 * Writes the activity into a static field, so it replaces the activity used by any earlier
	 * instance's dialogs and threads.
	 */
	public ReaderAutoPageTurner(final ReaderActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * All six dialogs are built up front because the handlers open one another through static
	 * fields. The page-turn path runs type, then delay, then duration, then start; the stress path
	 * runs type, then stress delay, then stress start.
	 */
	private void start() {
		createFolder();
		//create dialogs
		//1.test start / cancel
		{
			CharSequence[] stopAndCancelItems = new CharSequence[] {"Start!", "Cancel"};
			mPageTurnTestStartCancel = createAlertDialogue(mActivity, stopAndCancelItems, "Start test", getStartCancelClickHandler(stopAndCancelItems));
		}

		//2.Test duration
		{
			CharSequence[] durations = new CharSequence[] {"1 min", "5 min", "35 min", "60 min", "Infinitely",};
			mPageTurnTestDurationDelay = createAlertDialogue(mActivity, durations, "Test duration", getSetPageTurnTestDurationClickHandler(durations));
		}

		//3.Step delay
		{
			CharSequence[] stepDelayOptions = new CharSequence[] {"3 second", "5 seconds", "10 seconds", "15 seconds", "30  seconds", "1 min", "3 min"};
			mPageTurnDelay = createAlertDialogue(mActivity, stepDelayOptions, "Please set page turn delay", getSetPageTurnDelayClickHandler(stepDelayOptions));
		}
		{ 
			CharSequence[] stepDelayOptions = new CharSequence[] {"3 sec", "4 sec", "5 sec", "6 sec", "7 sec", "8 sec",};
			mStressTestDelay = createAlertDialogue(mActivity, stepDelayOptions, "Please set delay between actions for Stress test", getSetStressTestDelayClickHandler(stepDelayOptions));
		}
		{
			CharSequence[] stopAndCancelItems = new CharSequence[] {"Start", "Cancel"};
			mStressTestStartCancel = createAlertDialogue(mActivity, stopAndCancelItems, "Start stress test", getStressTestStartCancelClickHandler(stopAndCancelItems));
		} 
		{
			CharSequence[] optionsList = new CharSequence[] {"Page turner test", "Stress test",};
			mSelectTestType = createAlertDialogue(mActivity, optionsList, "Please set page turn delay", getTestSelectionHandler(optionsList));
		}

		//show Dialogs
		mSelectTestType.show();
	}

    /**
     * Start flips the run flag and launches the stress thread; Cancel only clears the instance,
     * since the gesture was already reset when it was committed.
     */
    private DialogInterface.OnClickListener getStressTestStartCancelClickHandler(final CharSequence[] items) {
        DialogInterface.OnClickListener handler = (dialog, item) -> {
            if (item == 0) { // START
                mShouldWorkPT = !mShouldWorkPT;
                runStressTest();
            } else if (item == 1) {
                mInstance = null;
            }
        };
        return handler;
    }

	/**
	 * The loop does a random action, refreshes the page, then sleeps for the chosen delay. It has
	 * no deadline and ends only when the stop dialog clears the run flag.
	 */
	private void runStressTest() {

		Log.i("##########", "RMSDK Random test!");
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		final WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Stress");
		if (wl != null) {
			if (!wl.isHeld()) {
				wl.acquire();
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				writeLogToSingleFile(" >>>>>>>>> RMSDK Random stress test is started. <<<<<<<<<<<");
				while (mShouldWorkPT) {
					doNextRandomAction();
					if (mActivity.getNavigationManager() != null) {
						mActivity.getNavigationManager().refreshPage(0);
					}
					try {
						Thread.sleep(mStressTestDelayMs);
					} catch (InterruptedException e) {
					}
				}
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
				writeLogToSingleFile(" >>>>>>>>> RMSDK Random stress test is stopped. <<<<<<<<<<<");
			}
		})).start();
	}

	private void doNextRandomAction() {
		// nextInt(5) returns 0 to 4, so each of the five actions has a one-in-five chance.
		int action = random.nextInt(4 + 1); // 0-4
		switch (action) {
		case 0:
			writeLogToSingleFile("GO_TO_CHAPTER");
			goToChapterIndex();
			break;
		case 1:
			writeLogToSingleFile("CHANGE_FONT_SIZE");
			setFontSize();
			break;
		case 2:
			writeLogToSingleFile("CHANGE_FONT_FACE");
			setFontFace();
			break;
		case 3:
			writeLogToSingleFile("CHANGE_THEME");
			setBackgroundColor();
			break;
		case 4:
			writeLogToSingleFile("TURN_PAGE");
			turnPage();
			break;
		default:
			break;
		}
	}

	private static void turnPage() {
		// A coin flip decides between the next and the previous page.
		boolean isForward = random.nextBoolean();
		writeLogToSingleFile("TURN_PAGE_IS_FORWARD_" + isForward);
		if (isForward) {
			ReaderActivity.getReaderEngine().getNextPage();
		} else {
			ReaderActivity.getReaderEngine().getPreviousPage();
		}
	}

	private static void setBackgroundColor() {
		// 1 + nextInt(6) yields 1 to 6, so every value matches a case and the chosen index goes
		// straight to the engine.
		int colorNumber = 1 + random.nextInt(5 + 1);

		switch (colorNumber) {
		case 1:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_1");
			ReaderActivity.getReaderEngine().setBackgroundColor(1);
			break;
		case 2:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_2");
			ReaderActivity.getReaderEngine().setBackgroundColor(2);
			break;
		case 3:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_3");
			ReaderActivity.getReaderEngine().setBackgroundColor(3);
			break;
		case 4:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_4");
			ReaderActivity.getReaderEngine().setBackgroundColor(4);
			break;
		case 5:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_5");
			ReaderActivity.getReaderEngine().setBackgroundColor(5);
			break;
		case 6:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_6");
			ReaderActivity.getReaderEngine().setBackgroundColor(6);
			break;
		default:
			break;
		}
	}

	private static void setFontFace() {
		// nextInt(4) yields 0 to 3, one of the four face names passed to the engine as a style
		// sheet name.
		int fontNumber = random.nextInt(3 + 1); // 0-3

		switch (fontNumber) {
		case 0:
			writeLogToSingleFile("SET_FONT_FACE_CENTURY_SCHOOLBOOK");
			ReaderActivity.getReaderEngine().setFontStyleSheet("Century Schoolbook");
			break;
		case 1:
			writeLogToSingleFile("SET_FONT_FACE_GEORGIA");
			ReaderActivity.getReaderEngine().setFontStyleSheet("Georgia");
			break;
		case 2:
			writeLogToSingleFile("SET_FONT_FACE_ASCENDER_SANS");
			ReaderActivity.getReaderEngine().setFontStyleSheet("Ascender Sans");
			break;
		case 3:
			writeLogToSingleFile("SET_FONT_FACE_TREBUCHET_MS");
			ReaderActivity.getReaderEngine().setFontStyleSheet("Trebuchet MS");
			break;
		default:
			break;
		}
	}

	private static void setFontSize() {
		// nextInt(8) yields 0 to 7, picking one of the eight sizes from 7 to 30.
		int fontNumber = random.nextInt(7 + 1); // 0-7

		switch (fontNumber) {
		case 0:
			writeLogToSingleFile("SET_FONT_SIZE_7");
			ReaderActivity.getReaderEngine().setFontSize(7);
			break;
		case 1:
			writeLogToSingleFile("SET_FONT_SIZE_8.5");
			ReaderActivity.getReaderEngine().setFontSize(8.5);
			break;
		case 2:
			writeLogToSingleFile("SET_FONT_SIZE_9.75");
			ReaderActivity.getReaderEngine().setFontSize(9.75);
			break;
		case 3:
			writeLogToSingleFile("SET_FONT_SIZE_11");
			ReaderActivity.getReaderEngine().setFontSize(11);
			break;
		case 4:
			writeLogToSingleFile("SET_FONT_SIZE_13");
			ReaderActivity.getReaderEngine().setFontSize(13);
			break;
		case 5:
			writeLogToSingleFile("SET_FONT_SIZE_18");
			ReaderActivity.getReaderEngine().setFontSize(18);
			break;
		case 6:
			writeLogToSingleFile("SET_FONT_SIZE_24");
			ReaderActivity.getReaderEngine().setFontSize(24);
			break;
		case 7:
			writeLogToSingleFile("SET_FONT_SIZE_30");
			ReaderActivity.getReaderEngine().setFontSize(30);
			break;
		default:
			break;
		}
	}

	private static void goToChapterIndex() {
		writeLogToSingleFile("GETTING_CHAPTERS_LIST");
		String[] chapterList = ReaderActivity.getReaderEngine().getChapterList();
		// An empty chapter list is skipped, because nextInt would throw IllegalArgumentException.
		if (chapterList.length == 0) {
			return;
		}
		// The index falls in the range from 0 to length - 1, so it always names an existing
		// chapter of the list.
		int chapterIndex = random.nextInt(chapterList.length);

		writeLogToSingleFile("GOING_TO_CHAPTER_" + chapterIndex);
		ReaderActivity.getReaderEngine().goToChapterIndex(chapterIndex);
	}

	/**
	 * Maps index 0 to 5 to a delay of 3000 to 8000 ms in steps of 1000; any other index leaves the
	 * previous value, which is 0 at first. The stress start dialog follows.
	 */
	private DialogInterface.OnClickListener getSetStressTestDelayClickHandler(final CharSequence[] items) {
		DialogInterface.OnClickListener handler = (dialog, item) -> {
            // user chose
            switch (item) {
                case 0:
                    mStressTestDelayMs = 3000;
                    break;
                case 1:
                    mStressTestDelayMs = 4000;
                    break;
                case 2:
                    mStressTestDelayMs = 5000;
                    break;
                case 3:
                    mStressTestDelayMs = 6000;
                    break;
                case 4:
                    mStressTestDelayMs = 7000;
                    break;
                case 5:
                    mStressTestDelayMs = 8000;
                    break;
                default:
                    break;
            }
            mStressTestStartCancel.show();
        };
		return handler;
	}

	/**
	 * Item 0 continues with the page-turn delay dialog and item 1 with the stress delay dialog.
	 */
	private static DialogInterface.OnClickListener getTestSelectionHandler(final CharSequence[] items) {
		DialogInterface.OnClickListener handler = (dialog, item) -> {
            switch (item) {
                case 0:
                    // user chose pt test
                    mPageTurnDelay.show();
                    break;
                case 1:
                    // stress test
                    mStressTestDelay.show();
                default:
                    break;
            }
        };
		return handler;
	}
	
	
	/**
	 * The confirmation dialog is built anew on each call and is not kept in a field.
	 */
	private void stop() {
		CharSequence[] stopAndCancelItems = new CharSequence[] {"Stop the test", "Continue test"};
		AlertDialog dialog = createAlertDialogue(mActivity, stopAndCancelItems, "Stop current test?", getStartStopClickHandler(stopAndCancelItems));
		dialog.show();
	}


	public static void startRandomTest(Intent intent, ReaderActivity activity) {
		// Accepts only this exact action, compared without regard to case; any other intent is
		// ignored.
		if (!intent.getAction().equalsIgnoreCase("Intent.Action.start_random_test_for_rmsdk_reader")) {
			return;
		}
		mInstance = new ReaderAutoPageTurner(activity);
		mInstance.runRandomTest(intent);
	}

	/**
	 * Runs apart from the dialogs and the run flag, for a fixed time read from the extras. The
	 * defaults are a 120000 ms duration and a 7000 ms delay, which gives roughly 18 actions, since
	 * each pass also spends the action's own time. The book and additional-info extras appear only
	 * in the log header.
	 */
	public void runRandomTest(Intent data) {
		Log.i("##########", "Automated Random test!");
		final int duration = data.getIntExtra("duration", 120000);
		final int delay =	data.getIntExtra("delay", 7000);
		data.getLongExtra("starttime",-1);
		final String book = data.getStringExtra("book");
		final String additionalInfo = data.getStringExtra("additional_info");
		createFolder();
		writeLogToSingleFile(String.format(" >>>>>>>>> RMSDK Automated Random stress test for: %s is about to start. Additional information: %s" , book, additionalInfo));
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		final WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Stress");
		if (wl != null) {
			if (!wl.isHeld()) {
				wl.acquire();
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				writeLogToSingleFile(" >>>>>>>>> RMSDK Automated Random stress test is started.");
				long timeStart = System.currentTimeMillis();
				long timeNow = timeStart;
				long testEndTime = timeStart + duration;
				// The remaining time is checked only after each sleep, so the last action can
				// start just before the end and the run can exceed the duration by up to one
				// delay.
				while (testEndTime - timeNow > 0) {
					doNextRandomAction();
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
					timeNow = System.currentTimeMillis();
					// Integer division truncates the remaining time, so 45999 ms is logged as 45.
					writeLogToSingleFile(String.format("Test will be stopped in: %d ", ((testEndTime - timeNow) / 1000)));
				}
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
				writeLogToSingleFile(" >>>>>>>>> RMSDK Automated Random stress test is stopped. <<<<<<<<<<<");
			}
		})).start();
	}

}
