/*
 * Stand-in for the base class of zxing's Android scanner app (not served by any registry):
 * the members MacAddressResultHandler uses.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Offers the actions for one kind of scan result: a title and up to a few buttons.
 */
public abstract class ResultHandler {
    private final Activity activity;
    private final Result rawResult;

    ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this.activity = activity;
        this.rawResult = rawResult;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final Result getRawResult() {
        return rawResult;
    }

    public abstract int getButtonCount();

    public abstract int getButtonText(int index);

    public abstract void handleButtonPress(int index);

    public abstract int getDisplayTitle();
}
