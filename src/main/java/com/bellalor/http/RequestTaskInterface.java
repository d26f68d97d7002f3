/*
 * Callback through which RequestTask delivers its answer, called on the main thread.
 */
package com.bellalor.http;

public interface RequestTaskInterface
{
    // the answer's body, or null when the request failed
    void postExecute(String result);
}
