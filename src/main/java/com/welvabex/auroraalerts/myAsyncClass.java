package com.welvabex.auroraalerts;

import android.os.AsyncTask;

import app.aurora.AppUtils;

/**
 * The old screens' fetcher: execute(url, kind) reads url through the app's HTTP layer (so the
 * "aurora.standin" setting applies), parses the body for its kind as the app's feed parser does
 * ("kp", "ovation", "sun", "weather", "bz", "speed"; any other kind, such as "settings" and
 * "time", gives the trimmed body) and hands the text to the listener with the caller's code.
 * A failed request or a body the parser refuses gives "UNDEFINED".
 */
public class myAsyncClass extends AsyncTask<String, Void, String> {
    private final myAsyncTaskCompletedListener listener;
    private final int code;

    public myAsyncClass(myAsyncTaskCompletedListener listener, int code) {
        this.listener = listener;
        this.code = code;
    }

    @Override
    protected String doInBackground(String... params) {
        if (params == null || params.length < 2) return "UNDEFINED";
        try {
            return AppUtils.fetchUrl(params[0], params[1]);
        } catch (Exception e) {
            return "UNDEFINED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onMyAsynTaskCompleted(code, result);
    }
}
