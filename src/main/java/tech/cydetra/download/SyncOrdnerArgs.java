/*
 * Carries a folder URI and an optional target of an invocation argument; the URI is required,
 * while the target may stay null.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import unnamed.PropertyChecks;

/** URI eines abonnierten Ordners. */
@InvokeArg
public final class SyncOrdnerArgs {
    public String uri;
    private String ziel;

    public final String getUri() {
        final String wert = uri;
        // Reading an unset uri fails in the check call, and if that call returns, throw null still
        // ends in a NullPointerException, so null is never returned.
        if (wert == null) {
            PropertyChecks.uninitialized("uri");
            throw null;
        }
        return wert;
    }

    public final String getZiel() {
        return ziel;
    }

    public final void setUri(final String uri) {
        // A null uri is rejected here before the field changes.
        uri.getClass();
        this.uri = uri;
    }

    public final void setZiel(final String setZiel) {
        this.ziel = setZiel;
    }
}
