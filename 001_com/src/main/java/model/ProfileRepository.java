package model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.ProfileHelper;

/**
 * The current profile as the shop's screens read it: its account state and feature flags, loaded
 * off the main thread.
 */
public final class ProfileRepository {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ProfileRepository() {
    }

    /** The current profile and the features it has on. */
    public static class ProfileState {
        private final ProfileHelper.AccountState profile;
        private final ProfileHelper.FeatureFlags featureFlags;

        ProfileState(ProfileHelper.AccountState profile, ProfileHelper.FeatureFlags featureFlags) {
            this.profile = profile;
            this.featureFlags = featureFlags;
        }

        public ProfileHelper.AccountState getProfile() {
            return profile;
        }

        public ProfileHelper.FeatureFlags getFeatureFlags() {
            return featureFlags;
        }
    }

    /** Takes a loader's result on the main thread. */
    public interface Callback<T> {
        void accept(T value);
    }

    /**
     * One load of the current profile: the state, or what went wrong, goes to the callbacks on the
     * main thread, after the caller has set them.
     */
    public static class ProfileLoader {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Callback<ProfileState> success;
        private Callback<Object> error;

        public static ProfileLoader LOAD(Context context) {
            ProfileLoader loader = new ProfileLoader();
            Context app = context.getApplicationContext();
            EXECUTOR.execute(() -> {
                try {
                    ProfileHelper.AccountState profile = ProfileHelper.getProfile(app);
                    ProfileState state = new ProfileState(profile,
                            ProfileHelper.getFeatureFlags(app, profile.getProfileId()));
                    loader.handler.post(() -> {
                        if (loader.success != null) {
                            loader.success.accept(state);
                        }
                    });
                } catch (RuntimeException e) {
                    loader.handler.post(() -> {
                        if (loader.error != null) {
                            loader.error.accept(e);
                        }
                    });
                }
            });
            return loader;
        }

        public ProfileLoader onSuccess(Callback<ProfileState> callback) {
            success = callback;
            return this;
        }

        public ProfileLoader onError(Callback<Object> callback) {
            error = callback;
            return this;
        }
    }
}
