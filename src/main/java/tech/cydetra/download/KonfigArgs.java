/*
 * Carries the daten and server arguments of a Tauri invoke call, with getters that refuse unset
 * values.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.Checks;

@InvokeArg
public final class KonfigArgs {
    public String daten;

    public String server;

    public final String getDaten() {
        var feld = this.daten;
        if (feld == null) {
            Checks.uninitializedProperty("daten");
            throw null;
        }
        return feld;
    }

    public final String getServer() {
        var feld = this.server;
        if (feld == null) {
            Checks.uninitializedProperty("server");
            throw null;
        }
        return feld;
    }

    public final void setDaten(String str) {
        // getClass() throws NullPointerException for null, so neither setter can store null.
        str.getClass();
        this.daten = str;
    }

    public final void setServer(String str) {
        str.getClass();
        this.server = str;
    }
}
