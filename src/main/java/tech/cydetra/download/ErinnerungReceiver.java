/*
 * Shows a reminder when its broadcast arrives by passing the key, titel and text extras to
 * Erinnerungen.INSTANCE.zeigen. A broadcast without a key is ignored, a missing title gets a
 * default, and missing text becomes empty.
 */
package tech.cydetra.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ErinnerungReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        if (key == null) return;
        Erinnerungen erinnerungen = Erinnerungen.INSTANCE;
        String titel = intent.getStringExtra("titel");
        if (titel == null) titel = "📅 Termin";
        String text = intent.getStringExtra("text");
        erinnerungen.zeigen(context, key, titel, text == null ? "" : text);
    }
}
