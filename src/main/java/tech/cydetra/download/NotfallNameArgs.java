/*
 * Tauri command arguments carrying a name, empty by default and never null.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NotfallNameArgs {

    private String name = "";

    public final String getName() {
        return this.name;
    }

    /**
     * A null argument throws at getClass() and leaves the previous value in place.
     */
    public final void setName(String name) {
        name.getClass();
        this.name = name;
    }
}
