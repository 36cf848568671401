/*
 * Classifies files and names as supported images, MP4 video or audio, and maps an extension to a
 * MIME type. File checks go through hasSuffix, so they need an existing regular file, while
 * isImageOrMediaName and isSupportedMimeType test strings only.
 */
package cyvovel.aiocam;

import java.io.File;
import java.util.Locale;

public abstract class MediaFileUtils {
    /**
     * Returns the text from the last dot onward, lower-cased: "Clip.MP4" gives ".mp4", "a.tar.gz"
     * gives ".gz", and a name without a dot gives an empty string, which falls to the default in
     * mimeTypeOf.
     */
    private static String extensionOf(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        int index = name.lastIndexOf('.');
        return index >= 0 ? name.substring(index) : "";
    }

    /**
     * Compares lower-cased names, so "SONG.MP3" matches ".mp3"; a null, missing or directory File
     * is rejected before its name is read.
     */
    private static boolean hasSuffix(File file, String suffix) {
        return file != null
                && file.isFile()
                && file.getName().toLowerCase(Locale.US).endsWith(suffix);
    }

    public static boolean isAudioFile(File file) {
        return hasSuffix(file, ".m4a")
                || hasSuffix(file, ".mp3")
                || hasSuffix(file, ".aac");
    }

    static boolean isMediaFile(File file) {
        return isMp4File(file) || isAudioFile(file);
    }

    static boolean isImageOrMediaName(String fileName) {
        if (fileName == null) return false;
        String name = fileName.toLowerCase(Locale.US);
        return name.endsWith(".jpg")
                || name.endsWith(".jpeg")
                || name.endsWith(".png")
                || name.endsWith(".gif")
                || name.endsWith(".mp4")
                || name.endsWith(".m4a")
                || name.endsWith(".mp3")
                || name.endsWith(".aac");
    }

    static boolean isSupportedMimeType(String mimeType) {
        return mimeType != null
                && (mimeType.equals("image/jpeg")
                || mimeType.equals("image/png")
                || mimeType.equals("image/gif")
                || mimeType.equals("video/mp4")
                || mimeType.equals("audio/mp4")
                || mimeType.equals("audio/x-m4a")
                || mimeType.equals("audio/mp4a-latm")
                || mimeType.equals("audio/mpeg")
                || mimeType.equals("audio/aac"));
    }

    static boolean isMp4File(File file) {
        return hasSuffix(file, ".mp4");
    }

    /**
     * Looks only at the name, not at whether the file exists; every type it returns except the
     * octet-stream fallback is accepted by isSupportedMimeType.
     */
    static String mimeTypeOf(File file) {
        switch (extensionOf(file)) {
            case ".jpg":
            case ".jpeg":
                return "image/jpeg";
            case ".png":
                return "image/png";
            case ".gif":
                return "image/gif";
            case ".mp4":
                return "video/mp4";
            case ".m4a":
                return "audio/mp4";
            case ".mp3":
                return "audio/mpeg";
            case ".aac":
                return "audio/aac";
            default:
                return "application/octet-stream";
        }
    }
}
