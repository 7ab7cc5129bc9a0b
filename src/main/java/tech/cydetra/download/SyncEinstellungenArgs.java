/*
 * Carries two flags of a plugin invocation argument through plain getters and setters; both stay
 * false until set.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

/** WLAN- und Lade-Bedingung für Hintergrund-Sync setzen. */
@InvokeArg
public final class SyncEinstellungenArgs {
    /**
     * A flag never set by the caller reads as false.
     */
    private boolean nurWlan;
    private boolean nurLaden;

    public final boolean getNurWlan() {
        return nurWlan;
    }

    public final boolean getNurLaden() {
        return nurLaden;
    }

    public final void setNurWlan(final boolean nurWlan) {
        this.nurWlan = nurWlan;
    }

    public final void setNurLaden(final boolean nurLaden) {
        this.nurLaden = nurLaden;
    }
}
