/*
 * Pairs a light and a dark scrim colour with a DarkModeCheck; scrim picks only by the flag its
 * caller passes.
 */
package unnamed;

/** Farbe einer Systemleiste im hellen und im dunklen Modus. */
public final class BarStyle {
    public final int lightScrim;
    public final int darkScrim;
    public final DarkModeCheck detectDarkMode;

    public BarStyle(int lightScrim, int darkScrim, DarkModeCheck detectDarkMode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.detectDarkMode = detectDarkMode;
    }

    public int scrim(boolean dunkel) {
        return dunkel ? darkScrim : lightScrim;
    }
}
