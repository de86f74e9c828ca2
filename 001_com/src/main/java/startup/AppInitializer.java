package startup;

import android.app.Application;

import com.bn.nook.util.NewBookEanCache;

/**
 * Sets up, once per process, the application-wide caches that other classes reach through
 * getInstance(): the cache of new book EANs that products read to badge new titles
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Application application) {
        NewBookEanCache.init(application);
    }
}
