/*
 * Wraps the controller methods of its parent a so each one first makes sure the shared entity is
 * initialized. Guarded methods call g, which runs the parent's a(context) while entity.initialized
 * is false and then rechecks the flag. If it is still false the parent call is skipped and a
 * fallback is returned: -104 for int results, a MultiStatus of -104, or null for lists, maps and
 * users. The methods named c and d call the parent on either branch.
 */
package com.umeng.socialize.controller.a;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SNSPair;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.bean.UMComment;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.List;
import java.util.Map;

public class c extends a {
    public c(SocializeEntity entity) {
        super(entity);
    }

    // Runs the parent's OAuth verification directly, without the initialization check
    void a(Context context,
                             SHARE_MEDIA share_media,
                             SocializeListeners.OauthCallbackListener listener) {
        // d calls this once its background init returns 200; going to super skips the override
        // below and its g check.
        super.doOauthVerify(context, share_media, listener);
    }

    @Override
    public int a(Context context, SHARE_MEDIA share_media) {
        return g(context)?
                super.a(context, share_media): -104;
    }

    @Override
    public int a(Context context, UMComment comment, SNSPair[] pairs) {
        return g(context)?
                super.a(context,comment,pairs):-104;
    }

    @Override
    public MultiStatus a(Context context,
                                   SNSPair pair, String... extraText) {
        if (g(context)) {
            MultiStatus multiStatus = super.a(context, pair, extraText);
            // Callers always get a non-null MultiStatus: -102 when the parent returns null, -104
            // when g fails.
            if (multiStatus==null)
                multiStatus = new MultiStatus(-102);
            return multiStatus;
        } else {
            return new MultiStatus(-104);
        }
    }

    @Override
    public MultiStatus a(Context context,
                                         SNSPair[] pairs, UMShareMsg msg) {
        if (g(context)) {
            MultiStatus multiStatus = super.a(context,pairs,msg);
            if (multiStatus==null) {
                multiStatus = new MultiStatus(-102);
            }
            return multiStatus;
        } else {
            return new MultiStatus(-104);
        }
    }

    @Override
    public List<UMComment> a(Context context, long timestamp)
            throws SocializeException {
        return g(context) ?
                super.a(context, timestamp) : null;
    }

    @Override
    public List<UMFriend> a(Context context,
                                         SHARE_MEDIA share_media, String sortOrder)
            throws SocializeException {
        return g(context) ?
                super.a(context, share_media, sortOrder) : null;
    }

    @Override
    public Map<String, Object> a(Context context, SNSPair pair) {
        return g(context) ? super.a(context, pair) : null;
    }

    @Override
    public int b(Context context) {
        return g(context) ? super.b(context) :
                -104;
    }

    @Override
    public int b(Context context, SHARE_MEDIA platform) {
        return g(context) ?
                super.b(context, platform) : -104;
    }

    /**
     * Both branches call the parent, so g here only triggers initialization and does not change
     * the return.
     */
    @Override
    public int c(Context context) {
        return g(context) ? super.c(context) :
                super.c(context);
    }

    @Override
    public int d(Context context) {
        return g(context) ? super.d(context) :
                super.d(context);
    }

    @Override
    public void doOauthVerify(Context context,
                             SHARE_MEDIA platform, SocializeListeners.OauthCallbackListener listener) {
        if (g(context)) {
            // If g fails and the context is an Activity, d retries initialization in the
            // background and continues the verification on success; for any other context nothing
            // happens and the listener is not notified.
            super.doOauthVerify(context, platform, listener);
        } else if (context instanceof Activity){
            new d(this,context,platform,listener).execute();
        }
    }

    @Override
    public SocializeUser e(Context context) throws SocializeException {
        return g(context)?super.e(context):null;
    }

    @Override
    public int f(Context context) {
        return g(context)?super.f(context):-104;
    }

    // Initializes the entity if needed and reports whether it is initialized
    public boolean g(Context context) {
        // Initialization runs only while the flag is false, and the flag is read again afterward
        // because a(context) may have set it.
        if (!entity.initialized) {
            this.a(context);
        }
        return entity.initialized;
    }

    @Override
    public SocializeEntity getEntity() {
        return super.getEntity();
    }
}
