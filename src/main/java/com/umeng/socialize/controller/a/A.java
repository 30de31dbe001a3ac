/*
 * Runs c.a(context, comment, pairs) off the main thread and reports the resulting status code to
 * an optional multi-status listener. onPreExecute calls the listener's onStart, and onPostExecute
 * hands the code to e.reportStatus or the listener as described below, passing the dispatcher's
 * entity to onComplete. With a null listener only the background call and the status report
 * happen.
 */
package com.umeng.socialize.controller.a;

import android.content.Context;
import android.os.AsyncTask;

import com.umeng.socialize.bean.SNSPair;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.controller.listener.SocializeListeners;

class A extends AsyncTask<Void, Integer, Integer> {
    final e shareDispatcher;
    private final SocializeListeners.MulStatusListener statusListener;
    private final c initController;
    private final Context context;
    private final UMComment umComment;
    private final SNSPair[] snsPairs;

    A(e shareDispatcher,
                    SocializeListeners.MulStatusListener statusListener,
                    c initController, Context ctx,
                    UMComment umComment, SNSPair[] snsPairs) {
        this.shareDispatcher = shareDispatcher;
        this.statusListener = statusListener;
        this.initController = initController;
        context = ctx;
        this.umComment = umComment;
        this.snsPairs = snsPairs;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // If the entity cannot be initialized, c returns -104 here, which onPostExecute then
        // treats as a code other than 200.
        return initController.a(context, umComment, snsPairs);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Any code other than 200 is first passed to e.reportStatus. After that, the listener is
        // notified in every case.
        if (200 != integer) {
            e.reportStatus(shareDispatcher, null, integer);
        }
        if (statusListener != null) {
            statusListener.onComplete(null, integer, shareDispatcher.entity);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (statusListener != null) {
            statusListener.onStart();
        }
    }
}
