/*
 * A translucent, full-width activity that lists recent or new library products in a horizontal
 * list. When the user taps one, it returns a home-screen shortcut description as its result and
 * closes. A QueryTask reads the current profile's home settings on a background thread, asks
 * NewAndRecentLoader for the products, and then fills or refills the RecentOrNewAdapter on the UI
 * thread. The task runs on every onResume and again whenever the refresh broadcast arrives.
 * Because an AsyncTask executes only once, a fresh instance is made whenever the current one is no
 * longer pending.
 */
package com.lorvoro.home.widget;

import com.lorvoro.app.lib.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.widget.HorizontalListView2;
import com.lorvoro.home.widget.settings.HomeSettings;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.productview.ProductView2;
import com.lorvoro.styleutils.NookStyle;

import java.util.ArrayList;

public class ShortCutActivity extends Activity {

    private Context mContext;
    
    private BroadcastReceiver mReceiver;
    private RecentOrNewAdapter mAdapter;
    private HorizontalListView2 mGallery;
    private AsyncTask<Void, Void, Boolean> mQueryTask;

    private boolean mShowBooks;
    private boolean mShowApps;
    private boolean mShowMovies;
    private boolean mShowDocuments;
    private boolean mShowRecommend;

    private NewAndRecentLoader mLoader;
    private LibraryDao mLibraryDao;
    private HomeSettings mHomeSettings;

    private ArrayList<Product> mProducts;

    /**
     * Gates the debug logging in onAddToHome; the rescaling message there is logged regardless.
     */
    boolean D = false;
    private final String TAG = ShortCutActivity.class.getSimpleName();

    /**
     * issue counts for preferences
     */
    public int mNewspaperIssues = 10;
    /**
     * These four counts start at 10 and are overwritten from HomeSettings at the start of every
     * QueryTask run, before the load uses them.
     */
    public int mMagazineIssues = 10;
    public int mTvShowIssues = 10;
    public int mCatalogIssues = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // QueryTask and onAddToHome read mContext, so it is set before anything else happens.
        mContext = this;

        // Translucent black background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x0e000000));
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        NookStyle.apply(this);

        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activeshelf_activity);
        
        DisplayMetrics dm = new DisplayMetrics();
        
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes(); 
        // Stretches the window to the full display width in pixels and anchors it to the left
        // edge.
        lp.width = dm.widthPixels;
        lp.gravity = Gravity.LEFT;
        getWindow().setAttributes(lp);
        findViewById(R.id.library_icon).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view) {
                startActivity(new Intent("com.encore.intent.action.library"));
                // This class overrides overridePendingTransition, so the slide_down enter
                // animation passed here is replaced by slide_in_right; only slide_up is used as
                // given.
                overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
            }
        
        });

        Profile.ProfileInfo profile = Profile.getCurrentProfileInfo(getContentResolver());
        String firtName = profile.getFirstName();

        // The profile's first name fills the format placeholder in the welcome string.
        String welcome = String.format(getString(R.string.someone_nook_library), firtName);
        TextView itemTitle = (TextView)findViewById(R.id.welcome_text);
        itemTitle.setText(welcome);

        mGallery = (HorizontalListView2) findViewById(R.id.items_list);
        // Created pending here; it is first executed in onResume.
        mQueryTask = new QueryTask();

        IntentFilter intentFilter = new IntentFilter("com.bn.nook.widget.REFRESH_ACTIVESHELF_ACTIVITY");
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Got refresh intent, update sItems");
                // cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask
                // skips onPostExecute, so only the new task below updates the list.
                if (mQueryTask.getStatus() != AsyncTask.Status.FINISHED) mQueryTask.cancel(false);
                mQueryTask = new QueryTask().execute();
            }
        };
        // Registered through ActivityHelper and released in onDestroy.
        ActivityHelper.registerReceiver(this, mReceiver, intentFilter);


    }

    @Override
    protected void onResume() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onResume();
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes mProducts, the same list the adapter was built from or
                // refilled with; onAddToHome sets the result and finish() then delivers it to the
                // caller.
                Product item = mProducts.get(position);
                onAddToHome(item);
                finish();
            }
        });

        // A task can only be executed once
        if (mQueryTask.getStatus() != AsyncTask.Status.PENDING) {
            mQueryTask = new QueryTask();
        }
        // On the first resume this runs the task built in onCreate.
        mQueryTask.execute();
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Every transition this activity requests, including the one in onResume, gets
        // slide_in_right as its enter animation while keeping the caller's exit animation.
        super.overridePendingTransition(R.anim.slide_in_right, exitAnim);
    }

    /**
     * Builds an explicit ACTION_VIEW intent carrying the product EAN and, when present, the local
     * file path as a Uri. It wraps that intent with the title in shortcut extras and picks an
     * icon: the thumbnail, else the cover image, else a default drawable for the file type. It
     * only sets the result; the caller must finish the activity.
     */
    private void onAddToHome(Product product) {
        if (D) Log.d(TAG, "onAddToHome: ean = " + product.getEan() + ", path = " + product.getLocalFilePath());
        Intent shortcutIntent = new Intent();
        ComponentName component = new ComponentName("com.lorvoro.app","com.lorvoro.lib.library.ShortcutActivity");
        shortcutIntent.setComponent(component);
        Intent addIntent = new Intent(); 
        // get product cover uri and bitmap
        String coverUri = product.getLocalThumbImageUri();
        shortcutIntent.setAction(Intent.ACTION_VIEW);
        shortcutIntent.putExtra("product_details_ean", product.getEan());
        if (!TextUtils.isEmpty(product.getLocalFilePath())) {
            shortcutIntent.putExtra("shortcut_file_path", Uri.parse(product.getLocalFilePath()));
        }
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, product.getTitle());
        // The thumbnail is preferred; the full cover is the fallback when no thumbnail URI exists.
        if (TextUtils.isEmpty(coverUri)) {
            coverUri = product.getLocalCoverImageUri();
        }
        if (!TextUtils.isEmpty(coverUri)) {
            // getPath drops the URI scheme so BitmapFactory can read the image as a plain file
            // path.
            String imagePath = Uri.parse(coverUri).getPath();
            if (D) Log.d(TAG, "onAddToHome: imagePath = " + imagePath);
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            if (null != bmp) {
                if (D) Log.d(TAG, "onAddToHome: Cover size = " + bmp.getWidth() + "x" + bmp.getHeight());
                /*
                 *  Make sure the image size will not be too big.
                 *  Set the height to 230, use the aspect ratio to calculate the width.
                 */
                if(bmp.getHeight() > 230){
                    // Keeps the aspect ratio at a height of 230. For example, a 600x800 cover
                    // gives 230*600/800 = 172.5, truncated to 172. Images 230 or less in height
                    // pass through unscaled, whatever their width.
                    int width = (int)((230 * (float)bmp.getWidth())/bmp.getHeight());
                    Log.i(TAG,"Re-scaling the bitmap size to " + width + "x230");
                    Bitmap resizedbitmap = Bitmap.createScaledBitmap(bmp, width, 230,  true);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, resizedbitmap);
                }else{
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
                }
                
            } else {
                // An image URI that fails to decode gets the library launcher icon, not the
                // file-type default.
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, R.drawable.bn_ic_launcher_library));
            }
        } else {
            // no cover
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, getDefaultCover(product)));
        }
        setResult(RESULT_OK, addIntent);
    }
    
    private int getDefaultCover(Product product){
        int defaultCoverResource;
        // Maps the local file's type to a placeholder: EBOOK, PDF and VIDEO each have their own
        // drawable, while UNKNOWN and any other type share the unknown drawable.
        defaultCoverResource = ProductView2.FileType.fromPath(product.getLocalFilePath()).equals(ProductView2.FileType.EBOOK) ? R.drawable.bn_content_default_ebook : 
            ProductView2.FileType.fromPath(product.getLocalFilePath()).equals(ProductView2.FileType.PDF) ? R.drawable.bn_content_default_pdf :
                ProductView2.FileType.fromPath(product.getLocalFilePath()).equals(ProductView2.FileType.UNKNOWN) ? R.drawable.bn_content_default_unknown :
                    ProductView2.FileType.fromPath(product.getLocalFilePath()).equals(ProductView2.FileType.VIDEO) ? R.drawable.bn_content_default_video : R.drawable.bn_content_default_unknown;
        
        return defaultCoverResource;
    }

    /**
     * Loads the product list off the UI thread and publishes it to the gallery in onPostExecute.
     */
    class QueryTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The DAO, settings and loader are created lazily on the first run and reused by later
            // tasks.
            if (mLibraryDao == null) {
                mLibraryDao = new LibraryDao(mContext, true);
            }
            if (mHomeSettings == null) {
                mHomeSettings = new HomeSettings(mContext, Profile.getCurrentProfileInfo(mContext.getContentResolver()).getId());
            }
            // Settings are re-read on every run, so changes show up on the next resume or refresh
            // broadcast.
            mShowBooks = mHomeSettings.shouldShowBooks();
            mShowApps = mHomeSettings.shouldShowApps();
            mShowMovies = mHomeSettings.shouldShowMovies();
            mShowDocuments = mHomeSettings.shouldShowDocuments();
            mShowRecommend = mHomeSettings.shouldShowRecommendations();
            mNewspaperIssues = mHomeSettings.newspaperIssuesToDisplay();
            mMagazineIssues = mHomeSettings.magazineIssuesToDisplay();
            mTvShowIssues = mHomeSettings.tvShowIssuesToDisplay();
            mCatalogIssues = mHomeSettings.catalogIssuesToDisplay();
            if(mLoader == null){
                mLoader = new NewAndRecentLoader(mContext, mLibraryDao, mContext.getContentResolver());
            }

            boolean success;
            try {
                mProducts = mLoader.loadRecentOrNewItems(mContext, null, mShowBooks, mShowApps, mShowMovies, mShowDocuments,mNewspaperIssues,
                         mMagazineIssues,mTvShowIssues,mCatalogIssues,mShowRecommend, false);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                Log.e(TAG, "load recent fail. Db may not be created");
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground always returns a non-null Boolean, so this branch also runs after a
            // failed load, using whatever mProducts still holds.
            if (result != null) {
                if (mAdapter == null) {
                    // The first result creates and attaches the adapter; later results replace its
                    // contents in place, so the gallery keeps the same adapter.
                    mAdapter = new RecentOrNewAdapter(mContext, mProducts);
                    mGallery.setAdapter(mAdapter);
                } else {
                    mAdapter.clear();
                    mAdapter.addAll(mProducts);
                }
            }
        }

    }
}
