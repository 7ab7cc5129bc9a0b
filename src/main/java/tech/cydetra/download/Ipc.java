/*
 * Bridges page JavaScript to native code by forwarding each posted message to Rust.
 */
package tech.cydetra.download;

import android.webkit.JavascriptInterface;

public final class Ipc {
  private final RustWebView webView;
  private final RustWebViewClient webViewClient;

  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;
  }

  public final RustWebView getWebView() {
    return this.webView;
  }

  public final RustWebViewClient getWebViewClient() {
    return this.webViewClient;
  }

  /**
   * Callable from the page's JavaScript. Null messages are dropped; each other message goes to
   * Rust with the webview's id and current URL.
   */
  @JavascriptInterface
  public final void postMessage(String message) {
    if (message != null) {
      Rust.ipc(webView.getWebViewId(), webViewClient.getCurrentUrl(), message);
    }
  }
}
