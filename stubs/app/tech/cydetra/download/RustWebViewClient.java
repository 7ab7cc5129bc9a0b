// Stand-in for the web framework's Android runtime: the client of the front end's web view.
package tech.cydetra.download;

import android.webkit.WebViewClient;

public final class RustWebViewClient extends WebViewClient {
    /** The front end is always served from this address. */
    public String getCurrentUrl() {
        return "tauri://localhost";
    }
}
