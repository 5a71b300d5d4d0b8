/*
 * STAND-IN: the device's media store, which a host without a device (Robolectric) doesn't have.
 * It keeps the rows inserted into it (deleting those of a file by its path), answers a row's type
 * from its file name and opens its file, as SetRingtoneService and the platform's RingtoneManager
 * ask it to; the start and the tests install it under MediaStore.AUTHORITY. Queries and updates
 * are not asked for.
 */
package com.evdenix.djlivemusik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    /** The row a content uri of this store names. */
    ContentValues row(Uri uri) {
        return rows.get(Long.parseLong(uri.getLastPathSegment()));
    } // row()

    @Override
    public boolean onCreate() {
        return true;
    } // onCreate()

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, values);
        return Uri.withAppendedPath(uri, String.valueOf(lastId));
    } // insert()

    /** Deletes the rows of the file whose path is the selection's one argument ("_data=?"). */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The selection string and the uri are ignored here, and every row is matched on its path
        // alone, unlike the device's media store, which applies the selection to the uri's table.
        int deleted = 0;
        for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
            if (args[0].equals(it.next().getAsString(MediaStore.MediaColumns.DATA))) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    } // delete()

    @Override
    public String getType(Uri uri) {
        String path = row(uri).getAsString(MediaStore.MediaColumns.DATA);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
    } // getType()

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                                         ParcelFileDescriptor.MODE_READ_ONLY);
    } // openFile()

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // This stub always throws, unlike the device's media store, which answers queries.
        throw new UnsupportedOperationException("query");
    } // query()

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("update");
    } // update()

} // class MediaStoreStandIn
