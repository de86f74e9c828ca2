/*
 * Contract for keying bitmaps by size and config, and for storing, fetching, evicting and
 * measuring them.
 */
package pool;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

interface KeyPolicy {
	void release(Bitmap bitmap);

	String key(Bitmap bitmap);

	String key(int width, int height, Bitmap.Config config);

	@Nullable
	Bitmap removeLast();

	@Nullable
	Bitmap get(int width, int height, Bitmap.Config config);

	int sizeOf(Bitmap bitmap);
}
