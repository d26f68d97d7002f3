// Stand-in for the phone's SMS store (content://sms), which is the device's: an in-memory SQLite table of
// messages, registered by the tests under the "sms" authority of Robolectric's content resolver.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStore extends ContentProvider
{
    private SQLiteDatabase db;

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // This deletes only the row whose id ends the URI and ignores the selection, unlike the
        // device's SMS provider, which also deletes by selection.
        return db.delete("sms", "_id = ?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
