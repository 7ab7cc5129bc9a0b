/*
 * Argument holder for a Tauri plugin command that carries a sheet as a JSON string; the getter
 * refuses an unset value and the setter refuses null.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.PropertyChecks;

@InvokeArg
public final class NotfallArgs {
    public String json;

    /**
     * Returns json if it is set; otherwise the property is reported as uninitialized, and if that
     * call returns, throw null ends the call with a NullPointerException.
     */
    public String getJson() {
        String json = this.json;
        if (json != null) {
            return json;
        }
        PropertyChecks.uninitialized("json");
        throw null;
    }

    /**
     * getClass() throws on null before the field is touched.
     */
    public void setJson(String json) {
        json.getClass();
        this.json = json;
    }
}
