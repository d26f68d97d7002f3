/*
 * Sends one XML body off the main thread and returns the answer on it. doInBackground writes
 * mContent as UTF-8 to the first URL given to execute and reads the whole reply. onPostExecute
 * hands that text, or null after any failure, to the callback.
 */
package com.bellalor.http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestTask extends AsyncTask<String, Void, String>
{
    private String mContent;
    private String mMethod;
    private RequestTaskInterface mCallback;

    public RequestTask(Context context, String url, String content, String method, RequestTaskInterface callback)
    {
        mContent = content;
        mMethod = method;
        mCallback = callback;
    }

    @Override
    protected String doInBackground(String... urls)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(mMethod);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Must come before getOutputStream, which otherwise gives no stream for the body.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(mContent.getBytes("UTF-8"));
            out.close();

            // An HTTP error status makes getInputStream throw, so such answers also reach the
            // callback as null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 only at the end of the stream, and each chunk is appended whole.
            while ((n = in.read(buffer)) > 0)
            {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        mCallback.postExecute(result);
    }
}
