package pool;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Maps bitmaps to pool keys and sizes. get and removeLast may return null.
 */
interface KeyPolicy {
	void release(Bitmap paramBitmap);

	String key(Bitmap paramBitmap);

	String key(int paramInt1, int paramInt2, Bitmap.Config paramConfig);

	@Nullable
	Bitmap removeLast();

	@Nullable
	Bitmap get(int paramInt1, int paramInt2, Bitmap.Config paramConfig);

	int sizeOf(Bitmap paramBitmap);
}
