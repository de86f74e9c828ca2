/*
 * Collects tracking events in one static list shared by every caller. A single lock guards the
 * list, so track calls can't interleave with an upload. UploadDelay sends the whole list as text
 * to AppService.log with the user ID, then empties it.
 */
package com.adobe.mobile_playpanel.util;

import android.util.Log;

import com.adobe.app.AppManager;
import com.adobe.core.exception.ConnectionException;
import com.adobe.core.model.TrackingData;
import com.adobe.core.webapis.AppService;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TrackingUtil {
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	private static ArrayList<TrackingData> list = new ArrayList<TrackingData>();
	private static Lock lock = new ReentrantLock();
	/**
	 * Each call only appends one TrackingData under the lock. Nothing is sent until an UploadDelay
	 * runs.
	 */
	public static void track(String Cage, String Caction){
		lock.lock();
		try {
			list.add(new TrackingData(Cage, Caction));
		} finally {
			lock.unlock();
		}
		
		
	}
	
	
	static class UploadDelay implements Runnable{

		@Override
		public void run() {
			lock.lock();
			try {
				Log.d("Tracking", list.toString());
				AppService.log(AppManager.getUserID(), list.toString());
				// The list is cleared only after log returns. If log throws ConnectionException,
				// the events stay in the list for the next run.
				list.clear();
			} catch (ConnectionException e) {
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
			
		}
	}

}
