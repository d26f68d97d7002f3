package com.bellalor.sms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

// hands each SMS whose body is the code text to the handler
public class SMSObserver extends ContentObserver
{
    private ContentResolver mResolver;
    private Handler mHandler;
    private String mCode;

    public SMSObserver(ContentResolver resolver, Handler handler, String number, String code)
    {
        super(handler);
        mResolver = resolver;
        mHandler = handler;
        mCode = code;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // The code is a bound selection argument, so only an exact body matches; rows that stay in
        // the store are posted again on every later change.
        Cursor cursor = mResolver.query(SMS.CONTENT_URI, new String[] { SMS.ID, SMS.BODY },
                SMS.BODY + " = ?", new String[] { mCode }, null);
        if (cursor == null)
        {
            return;
        }
        while (cursor.moveToNext())
        {
            MessageItem item = new MessageItem(cursor.getLong(0), cursor.getString(1));
            mHandler.sendMessage(mHandler.obtainMessage(0, item));
        }
        cursor.close();
    }
}
