package app.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the photo a web page asks for: the camera writes to a file path, which is copied into the
 * app's cache and made known to the media store.
 */
public class FileUtils {

    /** The file a path-only or file: Uri names, or null when it names none. */
    public static File resolveFileFromUri(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null) return null;
        return new File(uri.getPath());
    }

    /** The app's cache directory. */
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    /** Copies the file into the directory under the same name; returns the copy, or null when it fails. */
    public static File copyToDirectory(File source, File directory) {
        if (source == null || directory == null || !source.isFile()) return null;
        if (!directory.exists() && !directory.mkdirs()) return null;
        File target = new File(directory, source.getName());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return target;
        } catch (IOException e) {
            return null;
        }
    }

    /** Makes the saved copy at path known to the media store, so galleries can show it (guess from the callers). */
    public static void saveUriPath(Context context, Uri source, String path) {
        if (path == null) return;
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
