/*
 * An AsyncTask that takes a URL, returns the first argument unchanged from the background step and
 * hands it to the listener on the main thread.
 */
package com.welbemex.blescales.le.connect.app.shortener;

import android.os.AsyncTask;

public class ShortenerAsyncTask extends AsyncTask<String, Void, String> {
    private ShortenerListener mListener;

    public interface ShortenerListener {
        void onUriShortened(String uri);
    }

    public ShortenerAsyncTask(ShortenerListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... strings) {
        // No shortening is done; the original URL is passed through
        return strings[0];
    }

    @Override
    protected void onPostExecute(String shortUrl) {
        // Without a listener the result is dropped.
        if (mListener != null) {
            mListener.onUriShortened(shortUrl);
        }
    }

}
