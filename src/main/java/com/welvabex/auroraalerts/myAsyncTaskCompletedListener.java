package com.welvabex.auroraalerts;

/** Receives a myAsyncClass result: the caller's code and the parsed text, or "UNDEFINED". */
public interface myAsyncTaskCompletedListener {
    void onMyAsynTaskCompleted(int code, String result);
}
