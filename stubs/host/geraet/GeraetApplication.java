// Steht für das Gerät unter Robolectric: richtet bei jedem Start der Anwendung (jeder Test, jeder
// Lauf) den Schlüsselspeicher frisch ein und meldet den Speicher-Anbieter an.
package geraet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/** Die Application des Robolectric-Wirts (robolectric.properties: application=geraet.GeraetApplication). */
public class GeraetApplication extends Application {
    /** Paket, in dem der Speicher-Anbieter auf einem echten Gerät wohnt. */
    public static final String SPEICHER_PAKET = "com.android.externalstorage";

    @Override
    public void onCreate() {
        super.onCreate();
        // Frische Installation: eigener Schlüsselspeicher ohne Schlüssel.
        AndroidKeyStore.installieren();
        AndroidKeyStore.leeren();
        speicherAnmelden();
    }

    private void speicherAnmelden() {
        ProviderInfo info = new ProviderInfo();
        info.authority = Speicher.AUTHORITY;
        info.name = Speicher.class.getName();
        info.packageName = SPEICHER_PAKET;
        info.exported = true;
        info.enabled = true;
        info.grantUriPermissions = true;
        // Wie der Dokumentenanbieter des Geräts.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;

        // Im Paketverwalter sichtbar machen, mit dem Filter der Dokumentenanbieter: dann erkennt
        // DocumentsContract.isDocumentUri die Dokument-URIs dieses Anbieters wie auf dem Gerät.
        ShadowPackageManager pm = shadowOf(getPackageManager());
        PackageInfo paket = new PackageInfo();
        paket.packageName = SPEICHER_PAKET;
        paket.applicationInfo = new ApplicationInfo();
        paket.applicationInfo.packageName = SPEICHER_PAKET;
        paket.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        paket.applicationInfo.enabled = true;
        info.applicationInfo = paket.applicationInfo;
        pm.installPackage(paket);
        pm.addOrUpdateProvider(info);
        pm.addIntentFilterForProvider(new ComponentName(SPEICHER_PAKET, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        Speicher speicher = new Speicher();
        speicher.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(Speicher.AUTHORITY, speicher);
    }
}
