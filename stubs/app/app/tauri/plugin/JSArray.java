// Stand-in for the web framework's Android runtime: the JSON array passed between front end and
// plugins.
package app.tauri.plugin;

import org.json.JSONArray;

public final class JSArray extends JSONArray {
    public JSArray() {
    }
}
