/*
 * URI and column names that SMSObserver uses to query the device's SMS store.
 */
package com.bellalor.sms;

import android.net.Uri;

public class SMS
{
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
    public static final String ID = "_id";
    public static final String BODY = "body";
}
