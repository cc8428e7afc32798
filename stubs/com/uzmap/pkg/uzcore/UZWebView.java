/*
 * Stand-in for the hybrid-app engine's web view, which is not served. It is the page an activity
 * shows, and the window that modules insert their views into lies over it.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class UZWebView extends WebView {

    private final RelativeLayout window;

    public UZWebView(Activity activity) {
        super(activity);
        window = new RelativeLayout(activity);
        window.addView(this, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(window);
    }

    /**
     * The window over the page.
     */
    public RelativeLayout getCurWindow() {
        return window;
    }
}
