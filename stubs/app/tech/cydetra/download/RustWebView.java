// Stand-in for the web framework's Android runtime: the web view that shows the front end. Each
// view has its own id.
package tech.cydetra.download;

import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicInteger;

public final class RustWebView extends WebView {
    private static final AtomicInteger ZAEHLER = new AtomicInteger();

    private final String webViewId = "webview-" + ZAEHLER.incrementAndGet();

    public RustWebView(Context context) {
        super(context);
    }

    public String getWebViewId() {
        return webViewId;
    }
}
