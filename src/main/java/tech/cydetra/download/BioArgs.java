/*
 * Holds three string arguments of a plugin call: abbrechen, daten and titel. Each getter returns
 * its field, but a null field is passed by name to Checks.throwUninitialized. The setters store
 * any value, null included.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.Checks;

@InvokeArg
public final class BioArgs {
    public String abbrechen;
    public String daten;
    public String titel;

    public final String getAbbrechen() {
        String v = abbrechen;
        if (v != null) return v;
        Checks.throwUninitialized("abbrechen");
        return null;
    }

    public final String getDaten() {
        String v = daten;
        if (v != null) return v;
        Checks.throwUninitialized("daten");
        return null;
    }

    public final String getTitel() {
        String v = titel;
        if (v != null) return v;
        Checks.throwUninitialized("titel");
        return null;
    }

    public final void setAbbrechen(String v) {
        abbrechen = v;
    }

    public final void setDaten(String v) {
        daten = v;
    }

    public final void setTitel(String v) {
        titel = v;
    }
}
