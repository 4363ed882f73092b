package com.valdedex.emitter.network;

/**
 * Callbacks from Request.execute, invoked on whichever thread runs the request.
 */
public interface OnRequestFinishListener {

    /**
     * Called if request finished successfully.
     */
    public void onFinishOk();

    /**
     * Called if request finished with error.
     */
    public void onFinishError();
}
