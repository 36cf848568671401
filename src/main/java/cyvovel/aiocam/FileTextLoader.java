/*
 * Loads text from files on one background thread and hands each result to a listener through an
 * executor the caller supplies. enqueue records only the most recent file and starts the worker if
 * it is idle. processQueue drains that single slot in a loop and runs extraction outside the lock.
 * deliver drops any result whose generation no longer matches the current one, so a superseded
 * request never reaches the listener. shutdown stops the worker and clears the listener, after
 * which enqueue and deliver do nothing.
 */
package cyvovel.aiocam;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FileTextLoader {
    private final ExecutorService executor;
    private final TextExtractor extractor;
    private final Executor callbackExecutor;
    private TextLoadListener listener;
    private File pendingFile;
    // Bumped on every request so results of superseded requests are dropped.
    private long generation;
    private boolean running;
    private boolean closed;

    FileTextLoader(TextExtractor extractor, Executor callbackExecutor, TextLoadListener listener) {
        this.executor = Executors.newSingleThreadExecutor();
        this.extractor = extractor;
        this.callbackExecutor = callbackExecutor;
        this.listener = listener;
    }

    void enqueue(File file) {
        synchronized (this) {
            if (closed) {
                return;
            }
            generation++;
            pendingFile = file;
            // A null file still bumps the generation, which cancels delivery of any in-flight
            // result without starting new work; if a worker is already running, it picks up a
            // non-null file on its next pass through the loop.
            if (file == null || running) {
                return;
            }
            running = true;
            executor.execute(this::processQueue);
        }
    }

    void shutdown() {
        synchronized (this) {
            closed = true;
            generation++;
            pendingFile = null;
            listener = null;
            // shutdownNow attempts to interrupt a running extraction; any result that still
            // arrives is dropped in deliver because closed is now set.
            executor.shutdownNow();
        }
    }

    private void processQueue() {
        while (true) {
            File file;
            long requestGeneration;
            synchronized (this) {
                if (closed || pendingFile == null) {
                    running = false;
                    return;
                }
                file = pendingFile;
                pendingFile = null;
                requestGeneration = generation;
            }
            // A failed extraction or a null result is delivered as empty text rather than being
            // skipped.
            String text = "";
            try {
                text = extractor.extract(file);
            } catch (IOException | RuntimeException ignored) {
            }
            if (text == null) {
                text = "";
            }
            String loadedText = text;
            // text is reassigned above, so it is copied into an effectively final local that the
            // lambda can capture.
            callbackExecutor.execute(() -> deliver(requestGeneration, file, loadedText));
        }
    }

    private void deliver(long requestGeneration, File file, String text) {
        synchronized (this) {
            if (closed || requestGeneration != generation || listener == null) {
                return;
            }
            // The listener runs on the callback executor's thread while this object's lock is
            // held.
            listener.onTextLoaded(file, text);
        }
    }

    interface TextExtractor {
        String extract(File file) throws IOException;
    }

    interface TextLoadListener {
        void onTextLoaded(File file, String text);
    }
}
