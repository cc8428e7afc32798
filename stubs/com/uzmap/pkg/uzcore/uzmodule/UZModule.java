/*
 * Stand-in for the hybrid-app engine's module base class, which is not served: the members that
 * the module calls, over the stand-in UZWebView.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getContext();
    }

    public Activity activity() {
        return (Activity) mWebView.getContext();
    }

    /**
     * Maps fs://a/b/ onto the folder a/b/ in the app's own storage; other paths stay as they are.
     */
    public String makeRealPath(String path) {
        if (path == null || !path.startsWith("fs://")) {
            return path;
        }
        return new File(context().getFilesDir(), "fs").getPath() + "/" + path.substring("fs://".length());
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        mWebView.getCurWindow().addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        mWebView.getCurWindow().removeView(view);
    }
}
