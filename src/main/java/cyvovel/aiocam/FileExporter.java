/*
 * Copies one local file to an export target in fixed-size chunks, commits the target, and removes
 * the source only when deletion is requested and the target agrees. The export method drives the
 * target through open, write, commit, an optional reread and abort. The callback receives
 * progress, verifying and finishing signals and can cancel between chunks. Deletion requires that
 * the source size and modification time stay the same, and that the SHA-256 of the streamed bytes
 * matches a reread of both the destination and the source.
 */
package cyvovel.aiocam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Streams one local file to an export target and optionally deletes the source. */
abstract class FileExporter {
    /**
     * 128 * 1024 = 131072 bytes, used by both the copy loop and the digest rereads.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    enum ExportResult {
        SUCCESS,
        SOURCE_DELETED,
        SOURCE_RETAINED,
        FAILED,
        CANCELLED
    }

    /**
     * A private subclass lets export tell cancellation apart from other IOExceptions and return
     * CANCELLED instead of FAILED.
     */
    private static final class ExportCancelledException extends IOException {}

    private static void checkNotCancelled(ExportCallback callback)
            throws ExportCancelledException {
        // Thread interruption counts as cancellation even with a null callback; the interrupted
        // flag is only read, not cleared.
        if (Thread.currentThread().isInterrupted() || callback != null && callback.isCancelled()) {
            throw new ExportCancelledException();
        }
    }

    private static void verifyUnchanged(File source, long sourceSize, long sourceModified)
            throws IOException {
        // Compares against the snapshot taken before the copy, so a source that was replaced,
        // resized or touched during export blocks deletion.
        if (!source.isFile() || source.length() != sourceSize
                || source.lastModified() != sourceModified) {
            throw new IOException("Source changed during export");
        }
    }

    /**
     * Closes the stream it is given on every path; a null stream means the target could not
     * reopen. The byte total must equal expectedSize before the hash is returned.
     */
    private static byte[] computeDigest(InputStream input, long expectedSize,
            ExportCallback callback) throws IOException, NoSuchAlgorithmException {
        if (input == null) {
            throw new IOException("Cannot reopen exported file");
        }
        try (InputStream inputStream = input) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[BUFFER_SIZE];
            long total = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                checkNotCancelled(callback);
                digest.update(buffer, 0, read);
                total += read;
            }
            if (total != expectedSize) {
                throw new IOException("Export length mismatch");
            }
            return digest.digest();
        }
    }

    interface ExportCallback {
        void onProgress(long bytes);

        void onVerifying();

        void onFinishing();

        boolean isCancelled();
    }

    interface ExportTarget {
        OutputStream openDestination() throws FileNotFoundException;

        boolean shouldDeleteSource();

        void commit() throws IOException;

        InputStream openDestinationForReading() throws FileNotFoundException;

        void abort();
    }

    /**
     * Returns SUCCESS when deleteSource is false, SOURCE_DELETED or SOURCE_RETAINED once the copy
     * has completed, and CANCELLED or FAILED otherwise; it never throws to the caller.
     */
    static ExportResult export(File source, ExportTarget target, boolean deleteSource,
            ExportCallback callback) {
        // Set only after copy, commit and verification succeed; it decides whether finally aborts
        // the target and whether caught errors become SOURCE_RETAINED.
        boolean completed = false;
        try {
            checkNotCancelled(callback);
            if (!source.isFile()) throw new IOException("Missing source");
            final long sourceSize = source.length();
            final long sourceModified = source.lastModified();
            final MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = target.openDestination()) {
                if (output == null) throw new IOException("Destination is unavailable");
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkNotCancelled(callback);
                    output.write(buffer, 0, read);
                    // The source hash is built from exactly the bytes that were written, and only
                    // when deletion may follow.
                    if (deleteSource) sourceDigest.update(buffer, 0, read);
                    copied += read;
                    if (callback != null) callback.onProgress(read);
                }
                output.flush();
                // Forces file-backed destinations to storage before commit; other stream types
                // rely on flush alone.
                if (output instanceof FileOutputStream) {
                    ((FileOutputStream) output).getFD().sync();
                }
            }
            checkNotCancelled(callback);
            target.commit();
            if (deleteSource) {
                if (callback != null) callback.onVerifying();
                verifyUnchanged(source, sourceSize, sourceModified);
                byte[] expectedDigest = sourceDigest.digest();
                // Short-circuit order: byte count first, then a reread of the destination, then a
                // reread of the source. Both rereads must equal the hash of the streamed bytes.
                if (copied != sourceSize
                        || !Arrays.equals(expectedDigest, computeDigest(
                                target.openDestinationForReading(), sourceSize, callback))
                        || !Arrays.equals(expectedDigest, computeDigest(
                                new FileInputStream(source), sourceSize, callback))) {
                    throw new IOException("Export verification failed");
                }
                verifyUnchanged(source, sourceSize, sourceModified);
            }
            checkNotCancelled(callback);
            completed = true;
            // Called after completed is set, so an exception here yields SOURCE_RETAINED and
            // leaves the committed target in place.
            final boolean shouldDelete = target.shouldDeleteSource();
            if (!deleteSource) return ExportResult.SUCCESS;
            final boolean deleted;
            if (!shouldDelete) {
                return ExportResult.SOURCE_RETAINED;
            }
            if (callback != null) callback.onFinishing();
            if (callback != null && callback.isCancelled()) {
                return ExportResult.SOURCE_RETAINED;
            }
            // A change detected just before deletion throws, and because completed is true this
            // maps to SOURCE_RETAINED.
            verifyUnchanged(source, sourceSize, sourceModified);
            deleted = source.delete();
            return deleted ? ExportResult.SOURCE_DELETED : ExportResult.SOURCE_RETAINED;
        } catch (ExportCancelledException ignored) {
            return completed ? ExportResult.SOURCE_RETAINED : ExportResult.CANCELLED;
        } catch (Exception ignored) {
            return completed ? ExportResult.SOURCE_RETAINED : ExportResult.FAILED;
        } finally {
            // Abort runs only for incomplete exports, including those that fail during commit; its
            // own exceptions are swallowed.
            if (!completed) {
                try {
                    target.abort();
                } catch (Exception ignored) {
                    // Cleanup is best effort.
                }
            }
        }
    }
}
