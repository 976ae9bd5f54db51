package com.cocos.analytics;

import android.content.Context;

import com.cocos.analytics.util.Logger;

/**
 * The library's shared instance: an app hands it its context with init, and the library's classes
 * read that context and report their errors through it.
 */
public final class CAAgent {

    private static final CAAgent instance = new CAAgent();

    private Context context;

    public static CAAgent sharedInstance() {
        return instance;
    }

    /**
     * Keeps the application context, so the library never holds on to an activity.
     */
    public void init(Context ctx) {
        // ctx must not be null. Calling init again replaces the kept context with the new one.
        context = ctx.getApplicationContext();
    }

    /**
     * Gives null until init has run; EventDatabaseTest relies on that.
     */
    public Context getContext() {
        return context;
    }

    public void sendError(String message) {
        Logger.logError(message);
    }
}
