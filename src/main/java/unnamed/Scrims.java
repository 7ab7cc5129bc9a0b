package unnamed;

import android.graphics.Color;

/** Die Schleier hinter der Navigationsleiste, hell und dunkel. */
public final class Scrims {
    public static final int LIGHT = Color.argb(0xe6, 0xff, 0xff, 0xff);
    public static final int DARK = Color.argb(0x80, 0x1b, 0x1b, 0x1b);

    private Scrims() {
    }
}
