package pool;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Pools nothing. Every get allocates a new bitmap, and put recycles it at once, so a bitmap must
 * not be used after put.
 */
public class BitmapPoolAdapter implements BitmapPool {
	@Override
	public void trimMemory(int paramInt) {
	}

	@Override
	public void clearMemory() {
	}

	@Override
	public void put(Bitmap paramBitmap) {
		paramBitmap.recycle();
	}

	@Override
	@NonNull
	public Bitmap getDirty(int paramInt1, int paramInt2, Bitmap.Config paramConfig) {
		return Bitmap.createBitmap(paramInt1, paramInt2, paramConfig);
	}

	@Override
	@NonNull
	public Bitmap get(int paramInt1, int paramInt2, Bitmap.Config paramConfig) {
		return getDirty(paramInt1, paramInt2, paramConfig);
	}
}
