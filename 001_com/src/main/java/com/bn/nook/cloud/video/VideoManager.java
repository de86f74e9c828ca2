/*
 * Video cloud service manager that registers with its CloudServiceManager base under its class
 * name and answers every cloud response and error without acting on it.
 */
package com.bn.nook.cloud.video;

import android.content.Context;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.GpbCommons;
import com.bn.nook.cloud.service.CloudService;
import com.bn.nook.cloud.service.CloudServiceManager;

public class VideoManager extends CloudServiceManager {
	private static final String TAG = VideoManager.class.getSimpleName();
	/**
	 * Static, so each new VideoManager replaces the Prefs built by the one before.
	 */
	private static Prefs m_prefs = null;

	public VideoManager(CloudService service, BnCloudRequestSvcManager bncrSvcManager) {
		super(service, bncrSvcManager, TAG);
		m_prefs = new Prefs(getContext());
	}

	public void onDestroy() {
	}

	@Override
	protected void handleBnCloudResponse(long taskId, String requestId, byte[] response) {
		return;
	}

	@Override
	protected boolean handleBnCloudErrorResponse(long taskId, BnCloudRequestStatus status, GpbCommons.Error err) {
		return false;
	}

	private final class Prefs {
		private Context m_context;

		Prefs(Context context) {
			m_context = context;
		}
	}
}
