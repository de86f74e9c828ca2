package pool;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Supplies bitmaps by width, height and config; both getters never return null.
 */
public interface BitmapPool {
	void trimMemory(int paramInt);

	void clearMemory();

	void put(Bitmap bitmap);

	@NonNull
	Bitmap getDirty(int paramInt1, int paramInt2, Bitmap.Config paramConfig);

	@NonNull
	Bitmap get(int paramInt1, int paramInt2, Bitmap.Config paramConfig);
}
