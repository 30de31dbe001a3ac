/*
 * Forwards error, warning, debug and info messages to the Android log, each under one shared tag
 * so output from these helpers can be filtered together.
 */
package com.qualcomm.QCARSamples.VideoPlayback;

import android.util.Log;

/**
 * 
 * Simple logger class that wraps the Android logging functions
 *
 */
public class DebugLog
{
    
    /**
     * Tag passed with every message below.
     */
    private static final String LOGTAG = "QCAR";
    
    public static final void LOGE(String nMessage)
    {
        Log.e(LOGTAG, nMessage);
    }
    
    public static final void LOGW(String nMessage)
    {
        Log.w(LOGTAG, nMessage);
    }
    
    public static final void LOGD(String nMessage)
    {
        Log.d(LOGTAG, nMessage);
    }
    
    public static final void LOGI(String nMessage)
    {
        Log.i(LOGTAG, nMessage);
    }

}
