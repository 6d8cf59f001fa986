/*
 * Sets up Timber logging: init plants one debug tree, guarded by the DEBUG flag, and that tree
 * routes every log call through a tag-prefixing override.
 */
package com.garbevex.ibsclient.log;

import timber.log.Timber;

public class LogHelper {
    private static final String LOG_FLAG= "sl-";
    private static final boolean DEBUG= true;
    public static final void init() {
        if (DEBUG) {
            Timber.plant(new IbsDebugTree());
            Timber.d("timber init finish! debug is " + DEBUG);
        }
    }

    static class IbsDebugTree extends Timber.DebugTree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Prefixing keeps this app's tags grouped; for example, tag Main is logged as sl-Main.
            super.log(priority, LOG_FLAG + tag, message, t);
        }
    }
}
