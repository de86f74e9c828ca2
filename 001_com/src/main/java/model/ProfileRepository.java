package model;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Consumer;

import app.model.ProfileHelper;
import app.model.ProfileHelper.AccountState;
import app.model.ProfileHelper.FeatureFlags;

/**
 * The current profile as the screens ask for it: its account state and the feature flags that
 * its permissions and preferences turn on, read from the profiles provider off the main thread.
 */
public final class ProfileRepository {

    private ProfileRepository() {
    }

    public static final class ProfileState {
        private final AccountState profile;
        private final FeatureFlags featureFlags;

        ProfileState(AccountState profile, FeatureFlags featureFlags) {
            this.profile = profile;
            this.featureFlags = featureFlags;
        }

        public AccountState getProfile() {
            return profile;
        }

        public FeatureFlags getFeatureFlags() {
            return featureFlags;
        }
    }

    /**
     * Loads the current profile once; the callback that matches the outcome runs on the main
     * thread, the error one with the exception the read threw.
     */
    public static final class ProfileLoader extends AsyncTask<Void, Void, Object> {
        private final Context context;
        private Consumer<ProfileState> successConsumer;
        private Consumer<Object> errorConsumer;

        private ProfileLoader(Context context) {
            this.context = context.getApplicationContext();
        }

        public static ProfileLoader LOAD(Context context) {
            ProfileLoader loader = new ProfileLoader(context);
            loader.execute();
            return loader;
        }

        public ProfileLoader onSuccess(Consumer<ProfileState> consumer) {
            successConsumer = consumer;
            return this;
        }

        public ProfileLoader onError(Consumer<Object> consumer) {
            errorConsumer = consumer;
            return this;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                AccountState profile = ProfileHelper.getAccountState(context.getContentResolver());
                return new ProfileState(profile, ProfileHelper.getFeatureFlags(context, profile.getProfileId()));
            } catch (RuntimeException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof ProfileState) {
                if (successConsumer != null) {
                    successConsumer.accept((ProfileState) result);
                }
            } else if (errorConsumer != null) {
                errorConsumer.accept(result);
            }
        }
    }
}
