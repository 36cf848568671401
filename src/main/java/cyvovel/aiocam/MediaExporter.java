/*
 * Copies one private media file into a public "4OP" album under Music for audio or DCIM otherwise.
 * On Android Q and later it inserts a pending MediaStore row; on older versions it creates a
 * uniquely named file directly. Both paths hand the byte copy to FileExporter.export through an
 * ExportTarget whose callbacks open, publish, reread and abort the destination and decide whether
 * the source may be deleted. Each destination is recorded with FileOperationRecovery before
 * copying, and that record is cleared by shouldDeleteSource or by a successful abort. exportFile
 * is static synchronized, so calls to it hold the class lock one at a time, and any exception ends
 * as FAILED.
 */
package cyvovel.aiocam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports media files into the public DCIM/4OP or Music/4OP album.
 */
abstract class MediaExporter {
    /**
     * Outcomes of an export. The FileExporter result is mapped onto these constants by name
     * through valueOf.
     */
    enum ExportResult {
        SUCCESS,
        SOURCE_DELETED,
        SOURCE_RETAINED,
        FAILED,
        CANCELLED;

        /**
         * FAILED and CANCELLED are the only outcomes not counted as completed.
         */
        boolean isCompleted() {
            return this == SUCCESS || this == SOURCE_DELETED || this == SOURCE_RETAINED;
        }
    }

    /**
     * Adds no members and only narrows FileExporter.ExportCallback to a type this class accepts.
     */
    interface ExportCallback extends FileExporter.ExportCallback {
    }

    /**
     * Copies the specified private media file into its public album collection.
     */
    static synchronized ExportResult exportFile(
            final Context context, final File source, final boolean deleteSource,
            final ExportCallback callback) {
        // A missing path or a directory fails before any destination row or file is created.
        if (!source.isFile()) return ExportResult.FAILED;
        try {
            // RELATIVE_PATH and IS_PENDING exist only from Q, so older versions write through the
            // public directory instead.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? exportViaMediaStore(context, source, deleteSource, callback)
                    : exportLegacy(context, source, deleteSource, callback);
        } catch (final Exception ignore) {
            return ExportResult.FAILED;
        }
    }

    private static ExportResult exportLegacy(
            final Context context, final File source, final boolean deleteSource,
            final ExportCallback callback) throws IOException {
        // Only audio goes to Music. Video and images both go to DCIM.
        final boolean audio = MediaFileUtils.isAudioFile(source);
        final File root = Environment.getExternalStoragePublicDirectory(
                audio ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DCIM);
        final File dir = new File(root, "4OP");
        // An existing directory is reused, and a directory that cannot be created fails the
        // export.
        if (!dir.exists() && !dir.mkdirs()) return ExportResult.FAILED;

        // createNewFile returns false if the chosen name appeared after uniqueFile checked it, so
        // the loop picks a new name and tries again.
        while (true) {
            final File target = uniqueFile(dir, source.getName());
            if (target.createNewFile()) {
                // The target is recorded as pending before any bytes are written.
                // shouldDeleteSource and abort are the callbacks that clear that record.
                FileOperationRecovery.markPendingFile(context, target);
                return ExportResult.valueOf(FileExporter.export(source,
                        new FileExporter.ExportTarget() {
                            @Override
                            public OutputStream openDestination() throws FileNotFoundException {
                                return new FileOutputStream(target);
                            }

                            @Override
                            public void commit() {
                                // The scan request passes a null completion listener, so this
                                // commit does not wait for the scan and reports no scan result.
                                MediaScannerConnection.scanFile(context,
                                        new String[] {target.getAbsolutePath()},
                                        new String[] {MediaFileUtils.mimeTypeOf(target)}, null);
                            }

                            @Override
                            public boolean shouldDeleteSource() {
                                // The answer is the result of clearing this target's pending
                                // record, so source deletion depends on that record matching the
                                // target path.
                                return FileOperationRecovery.clearPendingIfMatches(context,
                                        target.getAbsolutePath());
                            }

                            @Override
                            public java.io.InputStream openDestinationForReading()
                                    throws FileNotFoundException {
                                return new FileInputStream(target);
                            }

                            @Override
                            public void abort() {
                                // The pending record is cleared only when no partial file remains.
                                // If delete fails, the record is kept.
                                if (!target.exists() || target.delete()) {
                                    FileOperationRecovery.clearPendingIfMatches(
                                            context, target.getAbsolutePath());
                                }
                            }
                        }, deleteSource, callback).name());
            }
        }
    }

    private static ExportResult exportViaMediaStore(
            final Context context, final File source, final boolean deleteSource,
            final ExportCallback callback) {
        final ContentResolver resolver = context.getContentResolver();
        final String mimeType = MediaFileUtils.mimeTypeOf(source);
        final Uri collection;
        final String relativePath;
        // Audio goes to the Audio collection under Music/4OP. MP4 files go to Video and everything
        // else to Images, both under DCIM/4OP.
        if (MediaFileUtils.isAudioFile(source)) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            relativePath = Environment.DIRECTORY_MUSIC + File.separator + "4OP";
        } else if (MediaFileUtils.isMp4File(source)) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            relativePath = Environment.DIRECTORY_DCIM + File.separator + "4OP";
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            relativePath = Environment.DIRECTORY_DCIM + File.separator + "4OP";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // While IS_PENDING is 1, MediaStore hides the row from other apps. commit sets it back to
        // 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final Uri insertedUri = resolver.insert(collection, values);
        // If the insert fails, the export fails before anything is recorded as pending.
        if (insertedUri == null) {
            return ExportResult.FAILED;
        }
        FileOperationRecovery.markPendingUri(context, insertedUri);
        return ExportResult.valueOf(FileExporter.export(source,
                new FileExporter.ExportTarget() {
                    @Override
                    public void commit() throws IOException {
                        ContentValues completed = new ContentValues();
                        completed.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        // Publication must update exactly one row. Any other count throws, and the
                        // export does not complete.
                        if (resolver.update(insertedUri, completed, null, null) != 1) {
                            throw new IOException("Export publication failed");
                        }
                    }

                    @Override
                    public OutputStream openDestination() throws FileNotFoundException {
                        final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(insertedUri, "w");
                        // AutoCloseOutputStream closes the file descriptor when the stream is
                        // closed. A null descriptor is passed on as a null stream.
                        return descriptor == null ? null
                                : new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                    }

                    @Override
                    public boolean shouldDeleteSource() {
                        return FileOperationRecovery.clearPendingIfMatches(
                                context, insertedUri.toString());
                    }

                    @Override
                    public java.io.InputStream openDestinationForReading()
                            throws FileNotFoundException {
                        return resolver.openInputStream(insertedUri);
                    }

                    @Override
                    public void abort() {
                        // The pending record is cleared only if the delete removed the row. If
                        // nothing was deleted, the record stays.
                        if (resolver.delete(insertedUri, null, null) > 0) {
                            FileOperationRecovery.clearPendingIfMatches(
                                    context, insertedUri.toString());
                        }
                    }
                }, deleteSource, callback).name());
    }

    /**
     * Appends "(n)" before the last dot, counting up from 1. Example: if "clip.mp4" and
     * "clip(1).mp4" exist, the result is "clip(2).mp4". A name with no dot, or with only a leading
     * dot (split 0), gets the suffix at the end, as in ".nomedia(1)".
     */
    private static File uniqueFile(final File directory, final String name) {
        File candidate = new File(directory, name);
        if (!candidate.exists()) return candidate;
        final int split = name.lastIndexOf('.');
        final String base = split > 0 ? name.substring(0, split) : name;
        final String extension = split > 0 ? name.substring(split) : "";
        int index = 1;
        do {
            candidate = new File(directory, base + "(" + index++ + ")" + extension);
        } while (candidate.exists());
        return candidate;
    }
}
