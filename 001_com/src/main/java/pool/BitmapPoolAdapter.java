/*
 * Implements BitmapPool with no pooling at all. put recycles the bitmap at once, both getters
 * create a fresh bitmap, and trimming or clearing does nothing.
 */
package pool;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class BitmapPoolAdapter implements BitmapPool {
	@Override
	public void trimMemory(int level) {
	}

	@Override
	public void clearMemory() {
	}

	@Override
	public void put(Bitmap bitmap) {
		bitmap.recycle();
	}

	@Override
	@NonNull
	public Bitmap getDirty(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	@Override
	@NonNull
	public Bitmap get(int width, int height, Bitmap.Config config) {
		return getDirty(width, height, config);
	}
}
