/*
 * Holds an SMS row's _id and body, which SMSObserver sends to its handler as the message object.
 */
package com.bellalor.sms;

public class MessageItem
{
    private long mId;
    private String mBody;

    public MessageItem(long id, String body)
    {
        mId = id;
        mBody = body;
    }

    public long getId()
    {
        return mId;
    }

    public String getBody()
    {
        return mBody;
    }
}
