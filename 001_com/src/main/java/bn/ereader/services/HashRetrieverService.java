package bn.ereader.services;

import android.app.IntentService;
import android.content.Intent;

import bn.ereader.app.EReaderApp;
import bn.ereader.app.data.ContentHashStore;

public class HashRetrieverService extends IntentService {

	public HashRetrieverService() {
		super("HashRetrieverService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String hash = intent.getStringExtra("hash");
			if (hash != null) {

				// Naive implementation of thread-safety - only one thread at a
				// time in the code - simply first come first served.
				try {
					synchronized (EReaderApp.getBookAccess()) {
						EReaderApp.getBookAccess().storeHash(hash);
					}
				}
				catch (final UnsatisfiedLinkError x) {
					// The native method may not be available. Suppress...
				}

				ContentHashStore.removeHash(getContentResolver(), hash);
			}
		}
	}

}
