package com.umeng.socialize.controller.a;

import android.content.Context;
import android.os.AsyncTask;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

/**
 * Initializes the entity off the UI thread, then runs OAuth verification on the UI thread when
 * init succeeded.
 */
class d extends AsyncTask<Void,Integer,Boolean> {
    final c a;
    private final Context b;
    private final SHARE_MEDIA c_2;
    private final SocializeListeners.OauthCallbackListener d;

    d(c initController, Context ctx,
                   SHARE_MEDIA shareMedia,
                   SocializeListeners.OauthCallbackListener oauthListener) {
        a = initController;
        b = ctx;
        c_2 = shareMedia;
        d = oauthListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Only a return of exactly 200 counts as success.
        return a.a(b) == 200 ?
                true : false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            a.a(b,c_2,d);
        } else if (d != null) {
            // On failure, the listener (if there is one) gets an error for the requested platform.
            // With no listener, the failure goes unreported.
            d.onError(new SocializeException("init entity error.."), c_2);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
