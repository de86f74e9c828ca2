package ud;

import android.os.Handler;

import com.lorvoro.lib.search.SearchSource;
import com.lorvoro.lib.search.util.Consumer;

import java.util.List;

/**
 * Hands a list of search sources to a consumer on the given handler's thread, after the caller's
 * current work, so the consumer never runs inside the caller's own call.
 */
public final class CorporaLoader {
    private CorporaLoader() {
    }

    public static void load(Handler handler, final Consumer<List<SearchSource>> consumer,
                            final List<SearchSource> corpora) {
        handler.post(() -> consumer.consume(corpora));
    }
}
