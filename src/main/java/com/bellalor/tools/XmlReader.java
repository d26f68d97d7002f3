/*
 * Wraps one pull parser over a Reader so callers can step with next, check their position with
 * require and take element text with readText. readText always leaves the parser on the event
 * after the text.
 */
package com.bellalor.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

// Android's pull parser, stepping from element to element
public class XmlReader
{
    private XmlPullParser mParser;

    public XmlReader(Reader reader) throws XmlPullParserException
    {
        mParser = Xml.newPullParser();
        mParser.setInput(reader);
    }

    // the next event, passing over whitespace-only text
    public int next() throws XmlPullParserException, IOException
    {
        int type = mParser.next();
        // For <a> </a>, the whitespace text is skipped and next goes straight from START_TAG a to
        // END_TAG a.
        while (type == XmlPullParser.TEXT && mParser.isWhitespace())
        {
            type = mParser.next();
        }
        return type;
    }

    public void require(int type, String name) throws XmlPullParserException, IOException
    {
        mParser.require(type, null, name);
    }

    public String getName()
    {
        return mParser.getName();
    }

    // the current text, moving past it; "" on an empty element
    public String readText() throws XmlPullParserException, IOException
    {
        String text = "";
        // On any other event, such as END_TAG for an empty element, the parser does not move.
        if (mParser.getEventType() == XmlPullParser.TEXT)
        {
            text = mParser.getText();
            next();
        }
        return text;
    }
}
