/*
 * Runs the app's main screen as if another app had opened a three-byte PDF with it, and checks two
 * things. Before launch, the emergency-sheet launcher alias is switched off. After launch it must
 * be enabled again. The opened file must also arrive in Eingang as a copy, with the original name
 * and byte-identical content.
 */
package tech.cydetra.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import geraet.Speicher;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startMitNotfallblattUndDatei() throws Exception {
        Notfall.INSTANCE.setzen(RuntimeEnvironment.getApplication(), "{\"person\":{\"vorname\":\"Anna\"}}");
        // Passes 2 (COMPONENT_ENABLED_STATE_DISABLED) with flag 1 (DONT_KILL_APP). The assertion
        // below can then only pass if starting MainActivity turns the alias back on.
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new ComponentName("tech.cydetra.download", "tech.cydetra.download.NotfallSymbol"), 2, 1);
        File datei = tmp.newFile("brief.pdf");
        Files.write(datei.toPath(), new byte[]{1, 2, 3});

        Seite seite = new Seite(new Intent(Intent.ACTION_VIEW, Speicher.dokument(datei)));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, seite.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(seite.app, "tech.cydetra.download.NotfallSymbol")));
        // The hand-over happens off the test thread, so this polls every 20 ms, at most 250 times
        // (about 5 s). If it times out, holen is still called and the assertions fail on what it
        // returns.
        for (int i = 0; i < 250 && Eingang.INSTANCE.getWartend() == null; i++) Thread.sleep(20);
        Map<String, Object> kopie = Eingang.INSTANCE.holen();
        assertEquals("brief.pdf", kopie.get("name"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File((String) kopie.get("pfad")).toPath()));
    }
}
