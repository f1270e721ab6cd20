/*
 * Maps a content URI's last path segment to a file of that name in cache/camera and returns a
 * descriptor opened in the caller's mode, so a camera app given the URI writes straight into the
 * app's cache. Every other provider call does nothing and returns null or 0.
 */
package in.dorlarel.giritoolsscan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://in.dorlarel.giritoolsscan.camera/<file name>, the capture URI that
 * MainActivity.launchFileChooser hands to the camera app, from cache/camera/<file name>.
 */
public class CameraProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A URI with no path, such as the bare authority, has no last segment and is reported as
        // not found.
        if (name == null) throw new FileNotFoundException(uri.toString());
        // The camera directory is not created here; if it is missing, opening throws
        // FileNotFoundException.
        File file = new File(new File(getContext().getCacheDir(), "camera"), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
