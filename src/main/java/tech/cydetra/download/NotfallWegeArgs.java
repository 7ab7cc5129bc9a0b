/*
 * Holds two boolean flags for a Tauri plugin command, marked by @InvokeArg as its argument object;
 * each flag is true until its setter is called.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NotfallWegeArgs {
    private boolean symbol = true;
    private boolean benachrichtigung = true;

    public final boolean getBenachrichtigung() {
        return this.benachrichtigung;
    }

    public final boolean getSymbol() {
        return this.symbol;
    }

    public final void setBenachrichtigung(boolean benachrichtigung) {
        this.benachrichtigung = benachrichtigung;
    }

    public final void setSymbol(boolean symbol) {
        this.symbol = symbol;
    }
}
