/*
 * Returns a file's capture date as text, or an empty string when no date can be read. Files
 * accepted by MediaFileUtils.isMediaFile are read through readDateFrom with a
 * MediaMetadataRetriever-backed DateSource. Other files are read from the EXIF date-time tag.
 * readDateFrom falls back to the file's last-modified time when the source has no date, and passes
 * a found value through normalizeDateTime. It releases the source in a finally block, so the
 * source is released on every path.
 */
package cyvovel.aiocam;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;


import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

abstract class CaptureDateHelper {

    /**
     * A null file gives "". A media file returns whatever readDateFrom gives and never falls back
     * to EXIF. For other files, a missing EXIF tag, an IOException and a RuntimeException all end
     * in "".
     */
    static String readPhotoDate(File file) {
        if (file == null) {
            return "";
        }
        try {
            if (MediaFileUtils.isMediaFile(file)) {
                return readDateFrom(file, new MediaMetadataSource());
            }
            String exifDate = new ExifInterface(file.getAbsolutePath())
                    .getAttribute(ExifInterface.TAG_DATETIME);
            if (exifDate != null) {
                return exifDate;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return "";
    }

    /**
     * The source is released in the finally block, so a DateSource instance serves a single call.
     * A null date gives the last-modified time in the default locale and zone. For a file that
     * does not exist, File.lastModified is 0, so that time is the epoch. A RuntimeException from
     * extractDate gives "".
     */
    static String readDateFrom(File file, DateSource source) {
        try {
            String captureDate = source.extractDate(file);
            if (captureDate == null) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new Date(file.lastModified()));
            }
            return normalizeDateTime(captureDate);
        } catch (RuntimeException ignored) {
            return "";
        } finally {
            try {
                source.release();
            } catch (IOException | RuntimeException ignored) {
                // The date has already been read; release failures should not hide it.
            }
        }
    }

    /**
     * The compact form is read as UTC and rewritten in the device zone. For example, with a device
     * zone of UTC+2, hour 10 in the input becomes 12 in the output. DateFormat.parse reads from
     * the start of the string and may leave trailing text unread, so a value with extra suffix
     * parts after the seconds still converts.
     */
    static String normalizeDateTime(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date captureDate = isoFormat.parse(dateTime);
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            return format.format(captureDate);
        } catch (Exception ignored) {
            // Not in the compact ISO form; the value is returned unchanged.
        }
        // Text that does not parse in the compact form comes back exactly as it was given.
        return dateTime;
    }

    /**
     * A null from extractDate means "no date". readDateFrom calls release once, after extraction,
     * whatever the outcome.
     */
    interface DateSource {
        String extractDate(File file);

        void release() throws IOException;
    }

    /**
     * Each instance owns one retriever, which readDateFrom releases after a single extraction.
     */
    private static final class MediaMetadataSource implements DateSource {
        private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        @Override
        public String extractDate(File file) {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DATE);
        }

        @Override
        public void release() throws IOException {
            retriever.release();
        }
    }
}
