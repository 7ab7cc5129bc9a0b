/*
 * Carries one string argument for a Tauri plugin command; getPfad never returns null, failing
 * through NullChecks.throwMissing instead.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.NullChecks;

@InvokeArg
public final class OeffnenArgs {
    public String pfad;

    public final String getPfad() {
        String pfad = this.pfad;
        if (pfad != null) {
            return pfad;
        }
        NullChecks.throwMissing("pfad");
        // Keeps the method from ending without a return; if throwMissing returns, this throws
        // NullPointerException.
        throw null;
    }

    public final void setPfad(String pfad) {
        this.pfad = pfad;
    }
}
