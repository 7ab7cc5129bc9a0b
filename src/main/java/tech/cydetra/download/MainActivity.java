/*
 * Styles the status and navigation bars for the current theme and Android version before the Tauri
 * activity starts. It then applies Notfall and hands the incoming intent to Eingang.
 */
package tech.cydetra.download;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import unnamed.BarStyle;
import unnamed.DarkModeCheck;
import unnamed.Scrims;
import unnamed.SystemBarSetup;
import unnamed.SystemBarSetupApi26;
import unnamed.SystemBarSetupApi28;
import unnamed.SystemBarSetupApi29;
import unnamed.SystemBarSetupApi30;
import unnamed.SystemBarSetupBase;

public final class MainActivity extends TauriActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DarkModeCheck predicate;

        BarStyle top = new BarStyle(0, 0, predicate = DarkModeCheck.INSTANCE);
        BarStyle bottom = new BarStyle(Scrims.LIGHT, Scrims.DARK, predicate);
        View decorView = getWindow().getDecorView();

        // Both flags come from the same check on the same resources, so they always hold the same
        // value.
        boolean statusBarIsDark = predicate.invoke(decorView.getResources());
        boolean navigationBarIsDark = predicate.invoke(decorView.getResources());
        SystemBarSetup kontrolle;
        // Picks the setup for the highest supported API level: 30, 29, 28, 26, or the base version
        // below 26.
        if (Build.VERSION.SDK_INT >= 30) {
            kontrolle = new SystemBarSetupApi30();
        } else if (Build.VERSION.SDK_INT >= 29) {
            kontrolle = new SystemBarSetupApi29();
        } else if (Build.VERSION.SDK_INT >= 28) {
            kontrolle = new SystemBarSetupApi28();
        } else if (Build.VERSION.SDK_INT >= 26) {
            kontrolle = new SystemBarSetupApi26();
        } else {
            kontrolle = new SystemBarSetupBase();
        }

        kontrolle.setUp(
            top,
            bottom,
            getWindow(),
            decorView,
            statusBarIsDark,
            navigationBarIsDark);

        kontrolle.adjustWindow(getWindow());
        // The bars and window are set up before super.onCreate runs.
        super.onCreate(savedInstanceState);

        // Any exception from Notfall is swallowed, so startup continues.
        try {
            Notfall.INSTANCE.anwenden(this);
        } catch (Exception ignored) {
        }

        // A recreated activity skips this, so its launch intent is not handled a second time.
        if (savedInstanceState == null) {
            Eingang.INSTANCE.annehmen(this, this.getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Throws NullPointerException if the intent is null.
        intent.getClass();
        super.onNewIntent(intent);
        Eingang.INSTANCE.annehmen(this, intent);
    }
}
