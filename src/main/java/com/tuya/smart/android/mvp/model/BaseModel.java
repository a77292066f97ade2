package com.tuya.smart.android.mvp.model;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;

/**
 * Base of the models. Results go to the model's handler as a Message: what is the code, obj the
 * result, or String[]{code, msg} for an error. A model built without a handler sends nothing.
 */
public abstract class BaseModel implements IModel {
    protected final Context mContext;
    protected final SafeHandler mHandler;

    public BaseModel(Context context, SafeHandler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    public BaseModel(Context context) {
        this(context, null);
    }

    protected void resultSuccess(int what, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what, obj));
        }
    }

    protected void resultError(int what, String errorCode, String errorMsg) {
        resultSuccess(what, new String[]{errorCode, errorMsg});
    }
}
