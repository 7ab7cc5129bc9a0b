/*
 * Robolectric tests for the settings and energy commands, sent through Seite. Each settings
 * command must reply with empty data and start one activity, and the test compares that activity's
 * intent as a URI string. The second half of the first test lets only the app-details intent
 * resolve, which shows which commands fall back to it and which fail. The second test sets the
 * power, connectivity and notification shadows and checks the energieStatus reply field by field.
 */
package tech.cydetra.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {
    private static final String DETAILS = "package:tech.cydetra.download#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end";

    /**
     * Sends the command with empty arguments and requires an empty data reply. It then returns the
     * next started activity as a URI, so each call uses up one started intent. If nothing was
     * started, getNextStartedActivity gives null and toUri throws.
     */
    private static String gestartet(Seite seite, String cmd) throws Exception {
        assertEquals("{}", seite.daten(cmd, "{}").toString());
        return shadowOf(seite.app).getNextStartedActivity().toUri(0);
    }

    @Test
    public void einstellungenOderAusweichen() throws Exception {
        Seite seite = new Seite();
        assertEquals(DETAILS, gestartet(seite, "appEinstellungen"));
        assertEquals("package:tech.cydetra.download#Intent;action=android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;end",
                gestartet(seite, "akkuAusnahme"));
        assertEquals("package:tech.cydetra.download#Intent;action=android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS;end",
                gestartet(seite, "datensparAusnahme"));
        assertEquals("#Intent;action=android.settings.APP_NOTIFICATION_SETTINGS;S.android.provider.extra.APP_PACKAGE=tech.cydetra.download;end",
                gestartet(seite, "benachrichtigungenOeffnen"));

        // With checkActivities on, Robolectric fails any start whose intent no registered activity
        // resolves. Only DETAILS is registered below, so it alone resolves from here on.
        shadowOf(seite.app.getApplication()).checkActivities(true);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = shadowOf(seite.app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("android", "Einstellungen"));
        shadowOf(seite.app.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(DETAILS, 0), ri);
        // The data-saver intent no longer resolves, yet the app-details intent is started, so this
        // command falls back to DETAILS.
        assertEquals(DETAILS, gestartet(seite, "datensparAusnahme"));
        // The battery-exemption intent does not resolve here, and the reply is an error carrying
        // this prefix.
        assertTrue(seite.fehler("akkuAusnahme", "{}").startsWith("Einstellungen konnten nicht geöffnet werden: "));
    }

    @Test
    public void energieStatusMeldetGeraet() throws Exception {
        Seite seite = new Seite();
        // Each shadow value below shows up as one field of the energieStatus JSON.
        shadowOf(seite.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("tech.cydetra.download", true);
        ShadowConnectivityManager cm = shadowOf(seite.app.getSystemService(ConnectivityManager.class));
        cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        shadowOf(seite.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("{\"akkuAusgenommen\":true,\"datensparenAktiv\":true,\"benachrichtigungen\":false,\"hersteller\":\"robolectric\"}",
                seite.daten("energieStatus", "{}").toString());
        // Only ENABLED counts as active data saver; an app on the data-saver allowlist reports
        // false.
        cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertFalse(seite.daten("energieStatus", "{}").getBoolean("datensparenAktiv"));
    }
}
