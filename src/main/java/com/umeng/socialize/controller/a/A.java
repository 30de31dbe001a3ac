package com.umeng.socialize.controller.a;

import android.content.Context;
import android.os.AsyncTask;

import com.umeng.socialize.bean.SNSPair;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Posts a comment in the background through c and passes the numeric status to the listener. Only
 * 200 counts as success.
 */
class A extends AsyncTask<Void, Integer, Integer> {
    final e a;
    private final SocializeListeners.MulStatusListener b;
    private final c c;
    private final Context d;
    private final UMComment e_2;
    private final SNSPair[] f;

    A(e shareDispatcher,
                    SocializeListeners.MulStatusListener statusListener,
                    c initController, Context ctx,
                    UMComment umComment, SNSPair[] snsPairs) {
        a = shareDispatcher;
        b = statusListener;
        c = initController;
        d = ctx;
        e_2 = umComment;
        f = snsPairs;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return c.a(d, e_2, f);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Any code other than 200 is first passed to e.access$2400. After that, the listener is
        // notified in every case.
        if (200 != integer) {
            e.access$2400(a, null, integer);
        }
        if (b != null) {
            b.onComplete(null, integer, a.a_3);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The listener is optional. Both onStart and onComplete are skipped when it is null.
        if (b != null) {
            b.onStart();
        }
    }
}
