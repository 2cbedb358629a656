/*
 * Stand-in for the system MediaStore provider's Downloads collection (authority "media"), which
 * is the host's and which Robolectric lacks: rows in SQLite, each row's bytes in a file on disk.
 * The tests and the app's start register it for authority "media".
 */
package com.lorvitia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreDownloads extends ContentProvider {
    private SQLiteDatabase db;
    private File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir(), "media-downloads");
        folder.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, owner_package_name TEXT,"
                + " date_added INTEGER, date_modified INTEGER, _size INTEGER NOT NULL DEFAULT 0, duration INTEGER, _data TEXT)");
        return true;
    }

    /** The row's id, or -1 for the collection itself. */
    private static long rowId(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Only a volume's downloads collection or one of its rows is accepted; the system provider
        // also serves other collections such as images, which throw in this stub.
        if (path.size() < 2 || path.size() > 3 || !"downloads".equals(path.get(1))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return path.size() == 3 ? Long.parseLong(path.get(2)) : -1;
    }

    /** Pending rows show only to their own uri or to a collection uri that asks for them. */
    private static String where(Uri uri, String selection) {
        String scope = rowId(uri) >= 0 ? "_id=?" : "1".equals(uri.getQueryParameter("includePending")) ? "1" : "is_pending=0";
        return selection == null ? scope : scope + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> all = new ArrayList<>();
        if (rowId(uri) >= 0) all.add(String.valueOf(rowId(uri)));
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (rowId(uri) >= 0) throw new IllegalArgumentException("Insert into a row " + uri);
        ContentValues row = new ContentValues(values);
        String owner = getCallingPackage();
        row.put("owner_package_name", owner != null ? owner : getContext().getPackageName());
        long now = System.currentTimeMillis() / 1000;
        row.put("date_added", now);
        row.put("date_modified", now);
        String relative = row.getAsString("relative_path");
        if (relative == null) relative = "Download";
        row.put("relative_path", relative.endsWith("/") ? relative : relative + "/");
        // A clashing display name is stored as given in this stub, whereas the system provider
        // renames the new item, for example by adding a number.
        long id = db.insertOrThrow("downloads", null, row);
        File file = new File(folder, String.valueOf(id));
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues data = new ContentValues();
        data.put("_data", file.getPath());
        db.update("downloads", data, "_id=?", new String[] {String.valueOf(id)});
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // _size is taken from each row's file, so it is right whatever wrote the file.
        try (Cursor rows = db.query("downloads", new String[] {"_id", "_data"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put("_size", new File(rows.getString(1)).length());
                db.update("downloads", size, "_id=?", new String[] {rows.getString(0)});
            }
        }
        return db.query("downloads", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.put("date_modified", System.currentTimeMillis() / 1000);
        return db.update("downloads", row, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor rows = db.query("downloads", new String[] {"_data"}, where, args, null, null, null)) {
            while (rows.moveToNext()) new File(rows.getString(0)).delete();
        }
        return db.delete("downloads", where, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (rowId(uri) < 0) throw new FileNotFoundException("Not a row " + uri);
        File file;
        try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException("No row " + uri);
            file = new File(row.getString(0));
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This stub answers null for every uri; the system provider gives the MIME type of the row
        // or collection.
        return null;
    }
}
