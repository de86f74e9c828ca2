/*
 * Runs a hidden on-device test harness for the reader activity: a key sequence fed to
 * checkStartPosition opens a chain of list dialogs that set up and launch either an automatic page
 * turner or a random stress test. Each test runs on its own background thread that posts every
 * step to the UI thread and sleeps between steps. All state is static and shared: the
 * configuration object, the dialogs, the current activity and the wake lock. startAutoTester must
 * build every dialog before any handler runs, because handlers open the next dialog through those
 * static fields. Repeating the key sequence while a test runs opens a stop-or-continue dialog
 * instead.
 */
package com.bn.nook.drpcommon.misc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.ISettings;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.view.AlertDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class PageAutoTurnerLauncher {

    private final static String TAG = "#################### " + PageAutoTurnerLauncher.class.getSimpleName();
    /**
     * Holds the settings and run state of the page-turn test; dialog handlers write it on the UI
     * thread and the worker thread reads it each step.
     */
    private static class AutoPageTurnerConfiguration {

		/**
		 * Set by stopTest when the stop dialog opens, and read by the continue choice to measure
		 * how long the dialog was shown.
		 */
		public long mPauseStartTime = 0;

		/**
		 * Runs during the outer class's static initialization through mConfig, so mLogFile must be
		 * declared above mConfig; static fields initialize in textual order, and otherwise
		 * mLogFile would still be null here.
		 */
		public AutoPageTurnerConfiguration(Boolean isForwardDirection) {
			setIsForwardDirection(isForwardDirection);
			final String startTestEventString = "*************** LOG FILE INITITALIZED ******************";
			// A failed create is only printed; logTestInfoToFile still tries to write afterwards.
			if (!mLogFile.exists()) {
				try {
					mLogFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			logTestInfoToFile(startTestEventString, true);
		}

		public long getTestStepDelay() {
			return mDelay;
		}

		public long getTestStopTime() {
			return mTestStopTime;
		}

		public Boolean isForwardDirection() {
			return mIsForwardDirection;
		}

		public boolean isTestStarted() {
			return mIsTestStarted;
		}

		public void setIsForwardDirection(Boolean isForwardDirection) {
			this.mIsForwardDirection = isForwardDirection;
		}

		/**
		 * -1 means run with no end; any other value becomes an absolute deadline, e.g. a duration
		 * of 300000 set at time T gives a stop time of T + 300000.
		 */
		public void setTestDuration(long testDuration) {
			if (testDuration == -1) {
				mTestStopTime = -1;
			} else {
				mTestStopTime = System.currentTimeMillis() + testDuration;
			}
		}

		/**
		 * The start time is stamped only when starting, and the whole configuration is logged so
		 * each run in the file records its settings.
		 */
		public void setTestStarted(boolean isTestStarted) {
			if(isTestStarted) {
				mTestStartTime = System.currentTimeMillis();
			}
			
			mIsTestStarted = isTestStarted;
			
			if(mIsTestStarted) {			
				logTestInfoToFile("Test started at: " + mTestStartTime, true);
				logTestInfoToFile(mConfig.toString(), true);
			}
		}

		public void setTestStepDelay(long delay) {
			this.mDelay = delay;
		}
		
		@Override
		public String toString() {
			return String.format("Configuration:[Is_fw_Direction:%s;Step_Delay:%d;Stop_time:%d;Is_test_started:%s;Pause_time:%d]",
					mIsForwardDirection,mDelay, mTestStopTime, mIsTestStarted, this.mPauseStartTime);
		}

		/**
		 * Pushes the deadline back by the pause length, e.g. a stop time of 10000 plus a 2000
		 * pause gives 12000; an endless run (-1) is left unchanged.
		 */
		public void updateStopTimeAfterPause(long paueDuration) {
			if (mTestStopTime != -1) {
				mTestStopTime += paueDuration;
			}
		}

		/**
		 * Milliseconds the worker sleeps between page turns.
		 */
		private long mDelay = 0;
		private Boolean mIsForwardDirection = true;
		private boolean mIsTestStarted = false;
		private long mTestStartTime = 0;
		/**
		 * Absolute deadline in milliseconds, or -1 for an endless run.
		 */
		private long mTestStopTime = 0;	
	}
	
	/**
	 * Page-turn log, written line by line by logTestInfoToFile.
	 */
	private static File mLogFile = new File(PlatformIface.getBuiltinUserStorageDirectory(), "drptestinfo.txt");
	/**
	 * Stress-test log, appended to by writeLogToSingleFile; only the file is created on demand,
	 * not its folder.
	 */
	private static String mPathStressTest = PlatformIface.getBuiltinUserStorageDirectory() + "/measurement/drp_stresstest.log";
	private static int mCurrentPageNumber = 0;
	private static final AutoPageTurnerConfiguration mConfig = new AutoPageTurnerConfiguration(true);
	private static AlertDialog mAlertDlgPageTurn;
	private static AlertDialog mAlertDlgDuration;
	private static AlertDialog mAlertDlgStartCancel;
	private static AlertDialog mAlertDlgTestsType;
	private static AlertDialog mAlertDlgStressTestDelay;
	private static AlertDialog mAlertDlgStressStartCancel;

	/**
	 * Key-sequence state: whether key code 24 is expected next, plus how many 24s and 25s have
	 * been accepted in order.
	 */
	private static boolean isUpNext = true;
	private static int upCounter;
	private static int downCounter;
	private static PowerManager mPowerManager = null;
	/**
	 * Seeded with the current time and shared by all random stress actions.
	 */
	static Random randInt = new Random(System.currentTimeMillis());
	/**
	 * Loop flag of the stress-test thread; set on start and cleared by the stop dialog.
	 */
	private static boolean mShouldWorkPT = false;
	
	static int randomTestIndex = 0;

	/**
	 * Set only when the key sequence completes; every action and dialog helper uses it.
	 */
	private static DRPCommonActivity mActivity;

	/**
	 * Page-turn worker thread; the stop handler checks whether it is still alive.
	 */
	private static Thread mTestExecutor = null;
	private static PowerManager.WakeLock mWakeLock = null;
	/**
	 * Milliseconds between stress actions; stays 0 until a delay is chosen.
	 */
	private static long mStressActionsDelay;
	
	/**
	 * Accepts only 24 and 25 alternating, starting with 24; a wrong key resets and is not itself
	 * counted, so 24, 24 starts over at the next key. Four of each within 15 seconds of the first
	 * 24 completes the sequence.
	 */
	public static boolean checkStartPosition(int keyCode, DRPCommonActivity act) {
		
		if(isUpNext) {
			if (keyCode != 24) {
				resetSecretAction();
			} else {
				isUpNext = false;
				upCounter++;
				
				if(secretActionStartedAt == -1) {
					secretActionStartedAt = System.currentTimeMillis();
				}
			}
		} else {
			if (keyCode != 25) {
				resetSecretAction();
			} else {
				isUpNext = true;
				downCounter++;
			}
		}
		
		// After a reset the start is -1, so the difference is always huge; every rejected key
		// therefore ends here and returns false.
		if(System.currentTimeMillis() - secretActionStartedAt > 15000) {
			resetSecretAction();
			return false;
		}
			
		// Eight accepted keys toggle the harness: if either test is running the stop dialog opens,
		// otherwise the menus are built.
		if (upCounter == 4 && downCounter == 4) {
			resetSecretAction();
			mActivity = act;
			if (mConfig.isTestStarted() || mShouldWorkPT) {
				stopTest();
			} else {
				startAutoTester(act);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks an index from 0 to count - 1; Random.nextInt throws IllegalArgumentException if the
	 * count is 0.
	 */
	public static void goToArticleIndex() {
		int bookCount = mActivity.getArticleCount();
		int randArtIndex = randInt.nextInt(bookCount);
		writeLogToSingleFile("GOTO_ARTICLE_INDEX_" + randArtIndex);
		mActivity.goToArticle(randArtIndex);
	}

	private static long secretActionStartedAt = -1;
	
	private static ArrayList<Object> secretMotion = new ArrayList<Object>(55);
	/**
	 * Uses a fresh Random rather than randInt; the page lies between 0 and count - 1.
	 */
	public static void goToRandomPage() {
		int numPages = mActivity.getPageCount();
		int randPage = new Random().nextInt(numPages);
		writeLogToSingleFile("GOTO_RANDOM_PAGE_" + randPage);
		mActivity.goToPage(randPage);
	}
	
	/**
	 * Releases the page-turn wake lock only when no page-turn test is running, so cancelling the
	 * menus stops forcing the screen on. The stress test keeps its own lock in runRandomTest.
	 */
	public static void resetSecretMotion() {
		secretMotion.clear();
		try {
			if(mWakeLock != null && mConfig != null) {
				if(mWakeLock.isHeld() && !mConfig.isTestStarted()) {
					mWakeLock.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws 0..5 and stores the value plus one (1..6), logging the choice before saving the
	 * settings.
	 */
	public static void setBackgroundColor() {
		ISettings setting = mActivity.getSettings();
		int randBg = randInt.nextInt(6);
		switch (randBg) {
		case 0:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_1");
			setting.setBackgroundColor(1);
			break;
		case 1:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_2");
			setting.setBackgroundColor(2);
			break;
		case 2:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_3");
			setting.setBackgroundColor(3);
			break;
		case 3:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_4");
			setting.setBackgroundColor(4);
			break;
		case 4:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_5");
			setting.setBackgroundColor(5);
			break;
		case 5:
			writeLogToSingleFile("SET_BACKGROUND_COLOR_INDEX_6");
			setting.setBackgroundColor(6);
			break;
		}
		setting.saveSettings();
	}

	/**
	 * Same pattern as setBackgroundColor: a draw of 0..5 becomes typeface id 1..6.
	 */
	public static void setFontFace() {
		ISettings setting = mActivity.getSettings();
		int randTypeface = randInt.nextInt(6);
		switch (randTypeface) {
		case 0:
			writeLogToSingleFile("SET_FONT_FACE_INDEX_1");
			setting.setTypefaceId(1);
			break;
		case 1:
			writeLogToSingleFile("SET_FONT_FACE_INDEX_2");
			setting.setTypefaceId(2);
			break;
		case 2:
			writeLogToSingleFile("SET_FONT_FACE_INDEX_3");
			setting.setTypefaceId(3);
			break;
		case 3:
			writeLogToSingleFile("SET_FONT_FACE_INDEX_4");
			setting.setTypefaceId(4);
			break;
		case 4:
			writeLogToSingleFile("SET_FONT_FACE_INDEX_5");
			setting.setTypefaceId(5);
			break;
		case 5:
			writeLogToSingleFile("SET_FONT_FACE_INDEX_6");
			setting.setTypefaceId(6);
			break;
		}
		setting.saveSettings();
	}

	/**
	 * A draw of 0..7 becomes font size 1..8.
	 */
	public static void setFontSize() {
		ISettings setting = mActivity.getSettings();
		int randFontSize = randInt.nextInt(8);
		switch (randFontSize) {
		case 0:
			writeLogToSingleFile("SET_FONT_SIZE_1");
			setting.setFontSize(1);
			break;
		case 1:
			writeLogToSingleFile("SET_FONT_SIZE_2");
			setting.setFontSize(2);
			break;
		case 2:
			writeLogToSingleFile("SET_FONT_SIZE_3");
			setting.setFontSize(3);
			break;
		case 3:
			writeLogToSingleFile("SET_FONT_SIZE_4");
			setting.setFontSize(4);
			break;
		case 4:
			writeLogToSingleFile("SET_FONT_SIZE_5");
			setting.setFontSize(5);
			break;
		case 5:
			writeLogToSingleFile("SET_FONT_SIZE_6");
			setting.setFontSize(6);
			break;
		case 6:
			writeLogToSingleFile("SET_FONT_SIZE_7");
			setting.setFontSize(7);
			break;
		case 7:
			writeLogToSingleFile("SET_FONT_SIZE_8");
			setting.setFontSize(8);
			break;
		}
		setting.saveSettings();
	}

	/**
	 * A draw of 0..2 becomes line height 1..3.
	 */
	private static void changeLineHeight() {
		ISettings setting = mActivity.getSettings();
		int randHeight = randInt.nextInt(3);
		switch (randHeight) {
		case 0:
			writeLogToSingleFile("LINE_HEIGHT_INDEX_1");
			setting.setLineHeight(1);
			break;
		case 1:
			writeLogToSingleFile("LINE_HEIGHT_INDEX_2");
			setting.setLineHeight(2);
			break;
		case 2:
			writeLogToSingleFile("LINE_HEIGHT_INDEX_3");
			setting.setLineHeight(3);
			break;
		}
		setting.saveSettings();
	}

	/**
	 * A draw of 0..2 becomes margin 1..3.
	 */
	private static void changeMargins() {
		ISettings setting = mActivity.getSettings();
		int randMargin = randInt.nextInt(3);
		switch (randMargin) {
		case 0:
			writeLogToSingleFile("MARGIN_INDEX_1");
			setting.setMargin(1);
			break;
		case 1:
			writeLogToSingleFile("MARGIN_INDEX_2");
			setting.setMargin(2);
			break;
		case 2:
			writeLogToSingleFile("MARGIN_INDEX_3");
			setting.setMargin(3);
			break;
		}
		setting.saveSettings();
	}

	/**
	 * Builds a list dialog whose item index is passed to the listener as "which".
	 */
	private static AlertDialog createAlertDialogue(Activity currentActivity,
			final CharSequence[] variants, String alertDialogHeader, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(currentActivity);
		alertBuilder.setTitle(alertDialogHeader);
		alertBuilder.setItems(variants, clickListener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.setOwnerActivity(currentActivity);
		return alertDialog;
	}

	/**
	 * Chooses one of eight actions with equal odds and logs its category; the chosen helper then
	 * logs the exact value. It must run on the UI thread, as runRandomTest arranges.
	 */
	private static void doNextRandomAction() {
		randomTestIndex = randInt.nextInt(8);
			switch (randomTestIndex) {
			case 0:
				writeLogToSingleFile("GO_TO_ARTICLE");
				goToArticleIndex();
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
			case 5:
				writeLogToSingleFile("CHANGE_LINE_HEIGHT");
				changeLineHeight();
				break;
			case 6:
				writeLogToSingleFile("CHANGE_MARGING");
				changeMargins();
				break;
			case 7:
				writeLogToSingleFile("GOTO_RANDOM_PAGE");
				goToRandomPage();
				break;
			}
	}

	/**
	 * Maps the chosen index to a step delay, e.g. index 2 gives 10000 ms and index 6 gives 180000.
	 * Any other index keeps 1000. It then opens the duration dialog, so the chain runs delay, then
	 * duration, then start.
	 */
	private static DialogInterface.OnClickListener getSetPageTurnDelayClickHandler(
			final CharSequence[] variants) {
		DialogInterface.OnClickListener setPageTurnDelayClickHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				long delay = 1000;
				switch (which) {
				case 0:
					delay = 3000;
					break;
				case 1:
					delay = 5000;
					break;
				case 2:
					delay = 10000;
					break;
				case 3:
					delay = 15000;
					break;
				case 4:
					delay = 30000;
					break;
				case 5:
					delay = 60000;
					break;
				case 6:
					delay = 180000;
				default:
					break;
				}

				mConfig.setTestStepDelay(delay);
				mAlertDlgDuration.show();
			}
		};
		return setPageTurnDelayClickHandler;
	}

	/**
	 * Index 0 gives 60000 ms, 2 gives 35 minutes and 4 gives -1 for endless; any other index keeps
	 * 6000. It then opens the start dialog.
	 */
	private static DialogInterface.OnClickListener getSetPageTurnTestDurationClickHandler(
			final CharSequence[] variants) {
		DialogInterface.OnClickListener setPageTurnTestDurationClickHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				long testDuration = 6000;
				switch (which) {
				case 0:
					testDuration = 60000;
					break;
				case 1:
					testDuration = 300000;
					break;
				case 2:
					testDuration = 35 * 60000;
					break;
				case 3:
					testDuration = 60 * 60000;
					break;
				case 4:
					testDuration = -1;
					break;

				default:
					break;
				}

				mConfig.setTestDuration(testDuration);

				mAlertDlgStartCancel.show();
			}
		};
		return setPageTurnTestDurationClickHandler;
	}

	/**
	 * Start marks the test started before the thread is created, because the loop condition
	 * requires that flag. Cancel goes through resetSecretMotion, which releases the wake lock
	 * since no test has started.
	 */
	private static DialogInterface.OnClickListener getStartCancelClickHandler(
			final CharSequence[] variants) {
		DialogInterface.OnClickListener startCancelClickHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					mConfig.setTestStarted(true);

					if (mActivity != null) {
						try {
							mTestExecutor = new Thread(new Runnable() {

								@Override
								public void run() {

									try {
										// Runs until the deadline passes, unless it is -1, or
										// until the stop dialog clears the started flag. The flag
										// is checked once per step, so a stop takes effect after
										// the current sleep.
										while ((mConfig.getTestStopTime() == -1 || System
												.currentTimeMillis() < mConfig
												.getTestStopTime())
												&& mConfig.isTestStarted()) {
											// The step is posted without waiting for it, so the
											// worker starts sleeping right away.
											mActivity
													.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															mCurrentPageNumber = mActivity
																	.getCurrentPageNumber();

															// Bounces at the ends: with 10 pages, at page 9
															// going forward the direction flips and the turn
															// goes to page 8; at page 0 going backward it flips
															// to forward.
															if ((mCurrentPageNumber == 0 && !mConfig
																	.isForwardDirection())
																	|| (mCurrentPageNumber >= mActivity
																			.getPageCount() - 1 && mConfig
																			.isForwardDirection())) {
																mConfig.setIsForwardDirection(!mConfig
																		.isForwardDirection());
															}

															if (mConfig
																	.isForwardDirection()) {
																mActivity
																		.goNextPage();
															} else {
																mActivity
																		.goPrevPage();
															}

															mCurrentPageNumber = mActivity
																	.getCurrentPageNumber();
															logTestInfoToFile(
																	String.format(
																			"Page index after test step: %d;",
																			mCurrentPageNumber),
																	true);
														}
													});

											sleep(mConfig.getTestStepDelay());
										}
										
										// Tells a user stop, where the flag is cleared, apart from
										// a deadline finish, where the flag is still set.
										if (!mConfig.isTestStarted()) {
											logTestInfoToFile("TEST WAS STOPPED BY USER!",
													true);
										} else {
											logTestInfoToFile("TEST FINISHED!",
													true);
										}
										
										if(mConfig.isTestStarted()) {
											mConfig.setTestStarted(false);
										}
										
										// Releases the lock taken in startAutoTester once the run
										// ends.
										if(mWakeLock.isHeld()) {
											mWakeLock.release();
										}
										
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}

							});

							mTestExecutor.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				default:
					resetSecretMotion();
					break;
				}
			}
		};
		return startCancelClickHandler;
	}

	/**
	 * Choice 0 stops whichever test is running by clearing both run flags. Any other choice
	 * continues: the worker is not halted while the dialog is open, and only the deadline moves.
	 * For example, opening at 100000 and continuing at 130000 pushes it 30000 later.
	 */
	private static DialogInterface.OnClickListener getStartStopClickHandler(final CharSequence [] varians) {
		DialogInterface.OnClickListener startStopClickHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					if((mTestExecutor != null && mTestExecutor.isAlive()) || mShouldWorkPT) {
						mConfig.setTestStarted(false);
						mShouldWorkPT = false;
					}
				} else {
					long elapsedTimeForPause = System.currentTimeMillis()
							- mConfig.mPauseStartTime;
					mConfig.updateStopTimeAfterPause(elapsedTimeForPause);
				}
			}
		};
		
		return startStopClickHandler;
	}
	
	/**
	 * Index 0..5 gives 3000..8000 ms; any other index keeps the previous delay. It then opens the
	 * stress start dialog.
	 */
	private static DialogInterface.OnClickListener getStressTestDelaySetHandler(
			final CharSequence[] variants) {
		DialogInterface.OnClickListener testsDelaySetHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				long delay = mStressActionsDelay;
				switch (which) {
				case 0:
					delay = 3000;
					break;
				case 1:
					delay = 4000;
					break;
				case 2:
					delay = 5000;
					break;
				case 3:
					delay = 6000;
					break;
				case 4:
					delay = 7000;
					break;
				case 5:
					delay = 8000;
					break;

				default:
					break;
				}
				mStressActionsDelay = delay;
				mAlertDlgStressStartCancel.show();
			}

		};
		return testsDelaySetHandler;
	}

	private static DialogInterface.OnClickListener getStressTestStartCancelHandler(
			final CharSequence[] variants) {
		DialogInterface.OnClickListener startCancelStressTestHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // start
					// The flag must be set before runRandomTest, or the worker loop would exit at
					// once. The following resetSecretMotion releases the page-turn wake lock,
					// since the stress thread takes its own.
					mShouldWorkPT = true;
					runRandomTest();
					resetSecretMotion();
					break;

				case 1: // cancel
					mAlertDlgStressStartCancel.dismiss();
					resetSecretMotion();
					break;

				default:
					break;
				}
			}
		};

		return startCancelStressTestHandler;
	}

	/**
	 * Routes the test-type choice to the first dialog of that test's chain.
	 */
	private static DialogInterface.OnClickListener getTestsSelectionClickHandler(
			final CharSequence[] variants) {
		DialogInterface.OnClickListener testsClickHandler = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					mAlertDlgPageTurn.show();
					break;
				case 1:
					mAlertDlgStressTestDelay.show();
					break;
				default:
					break;
				}
			}

		};

		return testsClickHandler;
	}

	/**
	 * Builds a timestamp from the locale's short date followed by the time with milliseconds.
	 */
	private static String getTimeString() {
		String dateString;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis()); 
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		dateString = df.format(cal.getTime()) + " " +  
		      new SimpleDateFormat ("hh:mm:ss.SSS")
		                .format(cal.getTime());
		return dateString;
	}

	/**
	 * Opens and closes the file for every line, and drops any failure. doAppend serves both as the
	 * append flag and the PrintWriter auto-flush; with it true, println flushes the line before
	 * the writers close.
	 */
	private static void logTestInfoToFile(String infoToLog, boolean doAppend) {
		FileWriter fW = null;
		PrintWriter pW = null;

		try {
			fW = new FileWriter(mLogFile, doAppend);
			pW = new PrintWriter(fW, doAppend);
			pW.println(getTimeString() + "]\t"+ infoToLog);
		} catch (Exception e) {
			// logging failures are ignored
		} finally {

			try {
				if (fW != null) {
					fW.close();
				}

				if (pW != null) {
					pW.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static void recheckTestStep() {
		switch (randomTestIndex) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}

	/**
	 * -1 marks that no sequence is in progress, which the timeout check in checkStartPosition
	 * relies on.
	 */
	private static void resetSecretAction() {
		isUpNext = true;
		upCounter = 0;
		downCounter = 0;
		secretActionStartedAt = -1;
	}

	/**
	 * Takes a separate wake lock that the thread captures and releases once mShouldWorkPT is
	 * cleared. The flag is checked once per delay, so a stop lands after at most one more action.
	 */
	private static void runRandomTest() {	
				
		PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE); 
		final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK + 
				PowerManager.ON_AFTER_RELEASE, "Stress");
		
		if (wl != null && !wl.isHeld()) {
	        wl.acquire();
		}
		
		new Thread(new Runnable() {
			public void run() {
				writeLogToSingleFile(" >>>>>>>>> NERE Random stress test is started. <<<<<<<<<<<");
				while (mShouldWorkPT) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							doNextRandomAction();
						}
					});
					try {
						// An interrupt only cuts the current wait short; the loop goes on.
						Thread.sleep(mStressActionsDelay);
					} catch (InterruptedException e) {
					}
					
					recheckTestStep();
				}
				
				if (wl != null && wl.isHeld()) {
		            wl.release();
				}
				writeLogToSingleFile(" >>>>>>>>> NERE Random stress test is stopped. <<<<<<<<<<<");
			}
		}).start();
	}

	/**
	 * An interrupt is printed and the method returns early, shortening that one step.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases any lock left from an earlier run before taking a new one. All six dialogs are
	 * built against mActivity, which checkStartPosition sets to act just before this call, and
	 * only then is the test-type menu shown.
	 */
	private static void startAutoTester(DRPCommonActivity act) {
		mPowerManager = (PowerManager) act
				.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		    if (mWakeLock != null && mWakeLock.isHeld()) {
		    	mWakeLock.release();
		    }
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK +
				PowerManager.ON_AFTER_RELEASE, TAG);
		
		    mWakeLock.acquire();
		    
		final CharSequence[] startCancelClickVariants = { "Start!", "Cancel" };
		mAlertDlgStartCancel = createAlertDialogue(mActivity,
				startCancelClickVariants, "Start test",
				getStartCancelClickHandler(startCancelClickVariants));

		final CharSequence[] pageTurnDurationVariants = { "1 min", "5 min",
				"35 min", "60 min", "Infinitely" };
		mAlertDlgDuration = createAlertDialogue(mActivity,
				pageTurnDurationVariants, "Test duration",
				getSetPageTurnTestDurationClickHandler(pageTurnDurationVariants));

		final CharSequence[] pageTurnDelayVariants = { "3 second", "5 seconds",
				"10 seconds", "15 seconds", "30  seconds", "1 min", "3 min" };
		mAlertDlgPageTurn = createAlertDialogue(mActivity,
				pageTurnDelayVariants, "Page turn delay",
				getSetPageTurnDelayClickHandler(pageTurnDelayVariants));

		final CharSequence[] stressTestDelaysVariants = { "3 sec", "4 sec",
				"5 sec", "6 sec", "7 sec", "8 sec" };
		mAlertDlgStressTestDelay = createAlertDialogue(mActivity,
				stressTestDelaysVariants, "Action delay for Stress test",
				getStressTestDelaySetHandler(stressTestDelaysVariants));

		final CharSequence[] startCancelStressTestVariants = { "Start stress test",
				"Cancel" };
		mAlertDlgStressStartCancel = createAlertDialogue(mActivity,
				startCancelStressTestVariants, "Ready to start stress test?",
				getStressTestStartCancelHandler(startCancelStressTestVariants));

		final CharSequence[] runTestsType = { "Auto page turner",
				"Stress test" };
		mAlertDlgTestsType = createAlertDialogue(mActivity, runTestsType,
				"Please select test type",
				getTestsSelectionClickHandler(runTestsType));

		mAlertDlgTestsType.show();
	}

	/**
	 * Records the moment the pause starts so the continue choice can extend the deadline. It
	 * always returns false, and checkStartPosition does not use the result.
	 */
	private static boolean stopTest() {
		if (mActivity == null) {
			return false;
		}

		mConfig.mPauseStartTime = System.currentTimeMillis();

		final CharSequence[] stopClickVariants = { "Stop the test",
				"Continue test" };
		final AlertDialog alertDialogAbortTest = createAlertDialogue(mActivity,
				stopClickVariants, "Stop current test?",
				getStartStopClickHandler(stopClickVariants));
		alertDialogAbortTest.show();
		return false;
	}

	
	/**
	 * Chooses forward or backward with equal odds.
	 */
	private static void turnPage() {
		if(randInt.nextBoolean()) {
			mActivity.goNextPage();
		} else {
			mActivity.goPrevPage();
		}
	}
	
	/**
	 * Appends one line of "epoch millis : text". If the measurement folder does not exist,
	 * createNewFile throws IOException; it is printed and the line is lost.
	 */
	private static void writeLogToSingleFile(String infoToLog) {
        File textFile = new File(mPathStressTest);
        try    
        {        
        	if(!textFile.exists()) {
        		textFile.createNewFile();
        	}
        	
        	FileWriter fw = new FileWriter(textFile,true);
            BufferedWriter bw = new BufferedWriter(fw);

            bw.write(System.currentTimeMillis() + " : " + infoToLog + "\n");

            bw.close();

            fw.close();
        }    
        catch(Exception ex)    
        {    
            ex.printStackTrace(); 
        }
	}

}
