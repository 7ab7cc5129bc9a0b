// Stand-in for the web framework's Android runtime: the activity that hosts the front end's web
// view, connects its "ipc" JavaScript interface and passes activity results to the plugins.
package tech.cydetra.download;

import android.content.Intent;
import android.os.Bundle;

import app.tauri.plugin.Plugin;

import unnamed.HostActivity;

public class TauriActivity extends HostActivity {
    private RustWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new RustWebView(this);
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        setContentView(webView);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Plugin.ergebnis(requestCode, resultCode, data);
    }

    /** The front end's web view; null before onCreate. */
    public final RustWebView getWebView() {
        return webView;
    }
}
