package in.dorlarel.giritoolsscan;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
 * have: insert makes a hidden ".pending-" file in the public external directory RELATIVE_PATH, openFile
 * opens it, IS_PENDING 0 renames it to DISPLAY_NAME, delete removes it. Registered by the tests
 * with Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, File> files = new HashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        long id = nextId++;
        files.put(id, new File(dir, pending != null && pending == 1 ? ".pending-" + name : name));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only a change of IS_PENDING to 0 has any effect; other columns in values are ignored, while
     * the real provider stores them.
     */
    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        File file = files.get(id);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (file == null || pending == null || pending != 0 || !file.getName().startsWith(".pending-")) return 0;
        File published = new File(file.getParentFile(), file.getName().substring(".pending-".length()));
        if (!file.renameTo(published)) return 0;
        files.put(id, published);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        File file = files.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    /**
     * query and getType always return null here, unlike the device MediaStore, which returns a
     * Cursor of matching rows and the item's MIME type.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
