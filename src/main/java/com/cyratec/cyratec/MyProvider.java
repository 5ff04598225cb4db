/*
 * A content provider whose one working operation is openFile, which opens the file at the URI's
 * path and returns a read-only descriptor. query, getType and insert return null, and delete and
 * update return 0.
 */
package com.cyratec.cyratec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class MyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        File file = new File(uri.getPath());

        ParcelFileDescriptor parcel = null;
        try {
            // The requested mode is not consulted; the file is always opened read-only.
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }catch (FileNotFoundException e){
            Log.e("ContentValues", "Error finding: "+file+"\n"+e.toString());
        }

        // This is null when the file was not found, after the error has been logged.
        return parcel;
    }
}
