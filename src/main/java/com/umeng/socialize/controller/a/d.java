/*
 * Retries entity initialization for c in the background and then continues OAuth verification on
 * the main thread. doInBackground treats a status of 200 from c.a(context) as success.
 * onPostExecute then calls c's direct verification method, or on failure passes an "init entity
 * error.." exception to the listener if one was given.
 */
package com.umeng.socialize.controller.a;

import android.content.Context;
import android.os.AsyncTask;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

class d extends AsyncTask<Void,Integer,Boolean> {
    final c initController;
    private final Context context;
    private final SHARE_MEDIA shareMedia;
    private final SocializeListeners.OauthCallbackListener oauthListener;

    d(c initController, Context ctx,
                   SHARE_MEDIA shareMedia,
                   SocializeListeners.OauthCallbackListener oauthListener) {
        this.initController = initController;
        context = ctx;
        this.shareMedia = shareMedia;
        this.oauthListener = oauthListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return initController.a(context) == 200;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            // Uses the variant that skips g, so verification does not run another initialization
            // check.
            initController.a(context, shareMedia, oauthListener);
        } else if (oauthListener != null) {
            oauthListener.onError(new SocializeException("init entity error.."), shareMedia);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
