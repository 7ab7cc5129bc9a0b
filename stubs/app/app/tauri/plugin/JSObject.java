// Stand-in for the web framework's Android runtime: the JSON object passed between front end and
// plugins. Its put methods return the object itself and throw no checked exception.
package app.tauri.plugin;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSObject extends JSONObject {
    public JSObject() {
    }

    /** Reads a JSON object text; malformed text fails with an IllegalArgumentException. */
    public JSObject(String json) {
        try {
            JSONObject quelle = new JSONObject(json);
            for (Iterator<String> it = quelle.keys(); it.hasNext(); ) {
                String name = it.next();
                super.put(name, quelle.get(name));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public JSObject put(String name, boolean wert) {
        return put(name, (Object) wert);
    }

    @Override
    public JSObject put(String name, int wert) {
        return put(name, (Object) wert);
    }

    @Override
    public JSObject put(String name, Object wert) {
        try {
            super.put(name, wert);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
