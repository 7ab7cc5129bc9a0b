/*
 * Tauri command arguments for one document: its id and its data string. Both getters fail when the
 * value is unset, and both setters reject null.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.PropertyChecks;

@InvokeArg
public final class NotfallDokArgs {
    public String daten;
    public String id;

    /**
     * An unset daten is reported through PropertyChecks, and the call then never returns normally;
     * getId works the same way.
     */
    public String getDaten() {
        String daten = this.daten;
        if (daten != null) {
            return daten;
        }
        PropertyChecks.uninitialized("daten");
        throw null;
    }

    public String getId() {
        String id = this.id;
        if (id != null) {
            return id;
        }
        PropertyChecks.uninitialized("id");
        throw null;
    }

    /**
     * Null is rejected by getClass() before assignment; setId behaves the same.
     */
    public void setDaten(String daten) {
        daten.getClass();
        this.daten = daten;
    }

    public void setId(String id) {
        id.getClass();
        this.id = id;
    }
}
