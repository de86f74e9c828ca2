package bn.ereader.services;

import android.app.IntentService;
import android.content.Intent;

import bn.ereader.util.DebugLog;

/**
 * This is a service for running database debugging tasks on background
 * threads even if the activity gets destroyed. The operations are only done
 * when debug logging is enabled.
 */
public class DebugHelperService extends IntentService {

	public DebugHelperService() {
		super("DebugHelperService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!DebugLog.enabled) {
			return;
		}

		DebugLog.log("DebugHelperService", "DebugHelperService.onHandleIntent");

		// Copying happens if called without action or with action dedicated to
		// work on it.
		if ((intent == null) || (intent.getAction() == null)
				|| intent.getAction().equalsIgnoreCase("ereader.copydbs")) {
			CopyDatabasesTask copyDBsTask = new CopyDatabasesTask(this);
			copyDBsTask.execute();
		}

		// Pulling happens if called without action or with action dedicated to
		// work on it.
		if ((intent == null) || (intent.getAction() == null)
				|| intent.getAction().equalsIgnoreCase("ereader.pulldbs")) {
			PullDatabasesTask pullDBsTask = new PullDatabasesTask(this);
			pullDBsTask.execute();
		}

		// Querying happens if only if called without action or with action
		// dedicated to work on it and the required parameters are in the
		// intent.
		if ((intent == null) || (intent.getAction() == null)
				|| intent.getAction().equalsIgnoreCase("ereader.querydbs")) {
			if (intent.hasExtra("db") && intent.hasExtra("sql")) {
				QueryDatabaseTask queryDBsTask = new QueryDatabaseTask(this);
				queryDBsTask.execute(intent.getStringExtra("db"), intent
						.getStringExtra("sql"));
			}
		}

	}

}
