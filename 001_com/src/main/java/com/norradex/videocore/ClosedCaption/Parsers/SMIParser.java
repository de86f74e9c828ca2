package com.norradex.videocore.ClosedCaption.Parsers;

import com.bn.nook.cloud.iface.Log;
import com.norradex.videocore.ClosedCaption.ClosedCaptionItem;
import com.norradex.videocore.ClosedCaption.IClosedCaptionParser;
import com.norradex.videocore.internal.Stopwatch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Parser for Parsing the Closed Caption.
 */
public class SMIParser implements IClosedCaptionParser {
    /**
     * Closed Caption Events.
     */
    private IClosedCaptionReady event;

    /**
     * Parsed captions, kept for a listener set after parsing has finished.
     */
    private ClosedCaptionItem[] parsed;

    /**
     * Future for getting the results of Parsing asynchronously.
     */
    private Future<ClosedCaptionItem[]> ft;

    /**
     * Starts the Parsing.
     * 
     * @param inputStream
     *            InputStream to be parsed.
     */
    private void startParsing(final InputStream inputStream) {
        final ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();

        // Parsing runs on its own thread, so the constructor returns before any captions exist.
        ft = newSingleThreadExecutor.submit(new Callable<ClosedCaptionItem[]>() {
            @Override
            public ClosedCaptionItem[] call() throws Exception {
                Log.d("SMIParser", "StartParsing Called");

                ClosedCaptionItem[] c;

                Stopwatch s = new Stopwatch();
                s.start();
                try {
                    final TimecodedText[] smiTT = SMIDocument.parse(inputStream);
                    final ArrayList<ClosedCaptionItem> que = new ArrayList<ClosedCaptionItem>();

                    for (final TimecodedText t : smiTT) {
                        final Long st = t.startTime;
                        // intValue keeps only the low 32 bits. Times above Integer.MAX_VALUE ms
                        // (about 24.8 days) wrap negative.
                        final ClosedCaptionItem c1 = new ClosedCaptionItem(t.text, st.intValue());
                        que.add(c1);
                    }

                    ClosedCaptionItem[] c1 = new ClosedCaptionItem[que.size()];
                    c = que.toArray(c1);

                    // The listener is read on the worker thread only when parsing ends. A listener
                    // set after that point is called from setOnClosedCaptionReady instead, and the
                    // callback does not run on the UI thread.
                    final IClosedCaptionReady listener;
                    synchronized (SMIParser.this) {
                        parsed = c;
                        listener = event;
                    }
                    if (listener != null) {
                        listener.onClosedCaptionsReady(c);
                    }


                } finally {
                    // In case of any error, there must be a path to close the resource and not to leak it
                    inputStream.close();
                    // This runs even when parsing throws. The exception is then held by the Future
                    // ft instead of reaching any caller.
                    s.stop();

                    Log.d("Instrumentation", "Time Taken to Parse CC File (ms) : " + s.elapsedTimeInMilliseconds());
                }

                return c;
            }
        });
        newSingleThreadExecutor.shutdown();

    }

    /**
     * Constructor for Creating and initializing an instance.
     * 
     * @param urlPath
     *            path for inputStream
     * @throws IOException
     *             Input - output Exception.
     */
    public SMIParser(final String urlPath) throws IOException {
        URL u = new URL(urlPath);
        final InputStream inputStream = u.openStream();

        this.startParsing(inputStream);
    }

    /**
     * {@inheritDoc}
     * @see com.norradex.videocore.ClosedCaption.IClosedCaptionParser
     * #setOnClosedCaptionReady
     * (com.norradex.videocore.ClosedCaption.IClosedCaptionParser
     * .IClosedCaptionReady)
     * @return The IClosedCaptionParser Interface implementation for chaining.
     */
    @Override
    public SMIParser setOnClosedCaptionReady(final IClosedCaptionReady evt) {
        final ClosedCaptionItem[] ready;
        synchronized (this) {
            this.event = evt;
            ready = parsed;
        }
        if (evt != null && ready != null) {
            evt.onClosedCaptionsReady(ready);
        }

        return this;
    }
}
