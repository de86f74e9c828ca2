package app.model;

import android.content.Context;
import android.os.AsyncTask;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads, off the main thread, the current profile and the profiles of its account, whose lists
 * (such as their wishlists) the shop offers to choose from. The result is handed to
 * onPostExecute; the caller closes it.
 */
public class ProductLoadTask extends AsyncTask<Void, Void, ProductLoadTask.ProductLoadResult> {

    /** The current profile and the account's profiles. */
    public static class ProductLoadResult {
        public final ProfileHelper.AccountState account;
        /** The current profile, under the name that the details page reads. */
        public final ProfileHelper.AccountState accountState;
        public final List<ProfileHelper.AccountState> accounts;
        private final String title;
        /** The library's copy of the product that the task was given, or null. */
        public Product item;

        public ProductLoadResult(ProfileHelper.AccountState account, List<ProfileHelper.AccountState> accounts, String title) {
            this.account = account;
            this.accountState = account;
            this.accounts = accounts;
            this.title = title;
        }

        /** The title of the current profile's wishlist. */
        public String getTitle() {
            return title;
        }

        public void close() {
            accounts.clear();
        }

        /** The details page's name for {@link #close}. */
        public void release() {
            close();
        }

        /** Whether the current profile was read (the details page's menu waits for it). */
        public boolean isLoaded() {
            return account != null;
        }
    }

    private final Context mContext;
    protected final String mEan;

    public ProductLoadTask(Context context, String ean) {
        mContext = context.getApplicationContext();
        mEan = ean;
    }

    @Override
    protected ProductLoadResult doInBackground(Void... params) {
        ProfileHelper.AccountState account = ProfileHelper.getCurrentProfile(mContext.getContentResolver());
        List<ProfileHelper.AccountState> accounts = new ArrayList<>();
        if (account.getId() != 0) {
            for (long profileId : ProfileHelper.getProfileIds(mContext)) {
                accounts.add(ProfileHelper.getProfile(mContext, profileId));
            }
        }
        String title = (account.getName() != null)
                ? mContext.getString(R.string.users_wishlist, account.getName())
                : mContext.getString(R.string.my_wishlist);
        ProductLoadResult result = new ProductLoadResult(account, accounts, title);
        if (mEan != null) {
            result.item = ProductHelper.getParcelableProduct(mContext, mEan);
        }
        return result;
    }
}
