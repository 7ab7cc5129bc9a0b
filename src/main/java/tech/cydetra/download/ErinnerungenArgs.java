/*
 * Carries the single liste argument of a Tauri invoke call; the getter refuses an unset value and
 * the setter rejects null.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.Checks;

@InvokeArg
public final class ErinnerungenArgs {
    public String liste;

    public final String getListe() {
        var feld = this.liste;
        if (feld == null) {
            Checks.uninitializedProperty("liste");
            throw null;
        }
        return feld;
    }

    public final void setListe(String str) {
        str.getClass();
        this.liste = str;
    }
}
