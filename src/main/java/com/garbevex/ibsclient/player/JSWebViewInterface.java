/*
 * Lets the media bridge forward key events and load URLs, including javascript: callbacks, into
 * the web view.
 */
package com.garbevex.ibsclient.player;

import android.view.KeyEvent;

public interface JSWebViewInterface {
    void senKeyEvent(KeyEvent event);

	void loadUrl(String url);
}
