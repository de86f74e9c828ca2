/*
 * Contract for reusing bitmaps: callers put bitmaps back and request them by width, height and
 * config, and both getters are non-null.
 */
package pool;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public interface BitmapPool {
	void trimMemory(int level);

	void clearMemory();

	void put(Bitmap bitmap);

	@NonNull
	Bitmap getDirty(int width, int height, Bitmap.Config config);

	@NonNull
	Bitmap get(int width, int height, Bitmap.Config config);
}
