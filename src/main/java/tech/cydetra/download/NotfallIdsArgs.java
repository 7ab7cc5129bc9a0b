/*
 * Tauri command arguments holding a list of ids, defaulting to the empty list so an omitted list
 * reads as empty.
 */
package tech.cydetra.download;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import unnamed.EmptyLists;

@InvokeArg
public final class NotfallIdsArgs {

    private List<String> ids = EmptyLists.INSTANCE;

    public final List<String> getIds() {
        return this.ids;
    }

    /**
     * Rejects null through getClass(), so getIds never returns null.
     */
    public final void setIds(List<String> ids) {
        ids.getClass();
        this.ids = ids;
    }
}
