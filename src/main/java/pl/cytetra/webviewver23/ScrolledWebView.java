/*
 * A WebView subclass whose only constructor takes an attribute set, so XML layouts can inflate it.
 */
package pl.cytetra.webviewver23;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrolledWebView extends WebView {
    public ScrolledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
