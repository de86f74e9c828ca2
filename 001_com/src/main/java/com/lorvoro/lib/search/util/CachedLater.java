/*
 * Caches a value that is made asynchronously. The first getLater without a stored value starts
 * create(), later callers queue, and store() hands the value to every queued callback. The lock
 * guards only the fields; create() and the callbacks run outside it.
 */
package com.lorvoro.lib.search.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A value made once on first request and kept until cleared. create() starts making it and calls
 * store(); callers that asked before it was stored get it then.
 */
public abstract class CachedLater<A> implements NowOrLater<A> {
    private A value;
    private boolean valid;
    /**
     * Set while a create() is under way, so concurrent getLater calls queue instead of starting a
     * second one.
     */
    private boolean creating;
    private final List<Consumer<? super A>> waiting = new ArrayList<>();

    protected abstract void create();

    protected void store(A newValue) {
        List<Consumer<? super A>> callbacks;
        synchronized (this) {
            value = newValue;
            valid = true;
            creating = false;
            // The callbacks are copied and cleared under the lock, so they run without it and one
            // of them may call getLater again.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Consumer<? super A> c : callbacks) {
            // The boolean that consume returns is not used.
            c.consume(newValue);
        }
    }

    @Override
    public void getLater(Consumer<? super A> callback) {
        boolean ready;
        boolean start = false;
        A now;
        synchronized (this) {
            ready = valid;
            now = value;
            if (!ready) {
                waiting.add(callback);
                if (!creating) {
                    creating = true;
                    start = true;
                }
            }
        }
        if (ready) {
            callback.consume(now);
        } else if (start) {
            create();
        }
    }

    public synchronized void clear() {
        // Only the stored value is dropped; queued callbacks and a create() under way are left
        // alone, so a later store() makes the value valid again.
        valid = false;
        value = null;
    }

    @Override
    public synchronized boolean haveNow() {
        return valid;
    }

    @Override
    public synchronized A getNow() {
        return value;
    }
}
