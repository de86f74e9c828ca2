/*
 * Turns a cursor of media-store rows into ProductView2 tiles for picking screen-saver pictures.
 * Each row's DATA column gives a file path. newView and bindView both build a badge from that
 * file, showing a slash for directories or else the extension plus formatted size. Both then start
 * an UpdateUITask, which decodes the image off the UI thread and sets it as the tile's cover.
 * getItem returns the row's file path rather than the cursor.
 */
package com.lorvoro.lib.library.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore.MediaColumns;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.lorvoro.productview.BadgeInfo;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.util.IOUtils;

import java.io.File;

public class ScreenSaverAdapter extends CursorAdapter {
    public static final String TAG = ScreenSaverAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Fixed height for new tiles, whose width follows the cover. It stays 0 until
     * setProductViewHeight is called, and only views created after that call use the new value.
     */
    private int mProductViewHeight = 0;


	public ScreenSaverAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
        mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ProductView2 productView2 = new ProductView2(context, parent, ProductView2.ProductMix.MIXED, 1,
                                                    ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH, mProductViewHeight);

        File file = new File(cursor.getString(cursor.getColumnIndex(MediaColumns.DATA)));
        // Directories get "/" as their extension and no size. Files show their extension and their
        // File.length() formatted by Formatter.formatFileSize.
        String ext = file.isDirectory() ? "/" : IOUtils.getFileExtension(file.getName());
        String size = file.isDirectory() ? null : Formatter.formatFileSize(context, file.length());
        BadgeInfo info = new BadgeInfo.NonProductBuilder()
                                .create(ProductView2.ProductType.PICTURE, ext, null, null, file.getName(), size);

        productView2.bind(info);
        setCover(cursor, productView2);
        return productView2;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ProductView2 productView2 = (ProductView2) view;
        // A recycled view is rebuilt the same way newView sets up a fresh one, so its badge and
        // cover follow the new row.
        File file = new File(cursor.getString(cursor.getColumnIndex(MediaColumns.DATA)));
        String ext = file.isDirectory() ? "/" : IOUtils.getFileExtension(file.getName());
        String size = file.isDirectory() ? null : Formatter.formatFileSize(context, file.length());
        BadgeInfo info = new BadgeInfo.NonProductBuilder()
                                .create(ProductView2.ProductType.PICTURE, ext, null, null, file.getName(), size);
        productView2.bind(info);
        setCover(cursor, productView2);

	}

    private void setCover(Cursor cursor, ProductView2 productView2){
        String filePath = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
        // Each bind starts a new decode task. The bitmap is applied in onPostExecute, on the UI
        // thread.
        new UpdateUITask(productView2).execute(filePath);
    }

    public void setProductViewHeight(int height){
        this.mProductViewHeight = height;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the count return null instead of moving the cursor out of range.
        if (position >= getCursor().getCount()) {
            return null;
        }

        Cursor cursor = getCursor();
        // This moves the adapter's shared cursor, which does not return to its previous position
        // afterwards.
        cursor.moveToPosition(position);

        String filePath = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
        return filePath;
    }

    class UpdateUITask extends AsyncTask<String, Void, Bitmap>{
		private ProductView2 mProductView;
        private String mPath;

		public UpdateUITask(ProductView2 productView2) {
			mProductView = productView2;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
            mPath = params[0];
            // decodeFile reads the whole image at its stored size and returns null if the file
            // cannot be decoded. A null result is still passed on to setCoverImage.
            Bitmap bitmap = BitmapFactory.decodeFile(mPath);
            return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			mProductView.getBoundingBoxView().setCoverImage(bitmap);
		}
    	
    }



}
