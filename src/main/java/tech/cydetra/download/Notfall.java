/*
 * Keeps one emergency sheet (a JSON object) and optional documents as AES-GCM encrypted files
 * under files/notfall, all sealed with one Android Keystore key stored under ALIAS. Writes go
 * through verschluesseln and a temp-file rename. Reads use the same keystore key and give null on
 * failure. anwenden matches the launcher entry and the lock-screen notification to whether the
 * sheet exists and to the two switches in prefs, so the methods that change the sheet or the
 * switches end by calling it. PIN checks use a PBKDF2 value stored inside the sheet, and a growing
 * lockout is counted in prefs.
 */
package tech.cydetra.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChannelApi;
import unnamed.CompiledRegex;
import unnamed.DynamicShortcutApi;
import unnamed.EmptyLists;
import unnamed.Failures;
import unnamed.FileBytes;
import unnamed.IntRanges;
import unnamed.Lists;
import unnamed.MatchGroupList;
import unnamed.MatcherResult;
import unnamed.NotificationBuilder;
import unnamed.NotificationManagerHolder;
import unnamed.NotificationPermission;
import unnamed.PinnedShortcut;
import unnamed.ShortcutPinApi;
import unnamed.ShortcutSupport;
import unnamed.StringFunctions;
import unnamed.StrongBoxApi;
import unnamed.TextCharset;

/**
 * Das verschlüsselte Notfallblatt; den Schlüssel hält der Android-Keystore, AES-GCM.
 */
public final class Notfall {
    /**
     * Keystore alias of the one key that seals the sheet and every document; loeschen deletes this
     * entry, so any file left behind can no longer be decrypted.
     */
    private static final String ALIAS = "cydetra_notfallblatt";
    private static final String PREFS = "notfallblatt";
    /**
     * Shortcut id that loeschen removes from the dynamic shortcuts.
     */
    public static final String VERKNUEPFUNG_ID = "notfall";

    /**
     * Singleton without fields of its own: all state lives in files, prefs and the keystore, so
     * every caller sees the same data.
     */
    public static final Notfall INSTANCE = new Notfall();

    private Notfall() {}

    /**
     * Only checks that the sheet file exists, not that it can still be decrypted.
     */
    public boolean vorhanden(Context context) {
        return datei(context).exists();
    }

    /**
     * Reads the package written by verschluesseln: the first 12 bytes are the IV, and the rest is
     * ciphertext plus the 128-bit tag. A missing file gives null. A missing key makes getClass on
     * null throw, and that case, a failed tag check and invalid JSON all land in the catch and
     * also give null.
     */
    public JSONObject lesen(Context context) {
        File f = datei(context);
        if (!f.exists()) return null;
        try {
            byte[] paket = FileBytes.read(f);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            Key key = keystore().getKey(ALIAS, null);
            key.getClass();
            c.init(Cipher.DECRYPT_MODE, (SecretKey) key, new GCMParameterSpec(128, paket, 0, 12));
            byte[] klartext = c.doFinal(paket, 12, paket.length - 12);
            return new JSONObject(new String(klartext, TextCharset.CHARSET));
        } catch (Exception e) {
            return null;
        }
    }

    public void setzen(Context context, String json) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // Parsing first means invalid JSON throws JSONException before anything is encrypted or
        // written.
        new JSONObject(json);
        byte[] paket = verschluesseln(json.getBytes(TextCharset.CHARSET));
        File f = datei(context);
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        // The full package goes to blatt.tmp and is then renamed over the target, so a crash
        // during the write leaves the old sheet intact; if the rename fails, the old file is
        // deleted and the rename is tried again.
        File tmp = new File(f.getParentFile(), "blatt.tmp");
        FileBytes.write(tmp, paket);
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
        // Re-syncs the launcher entry and the notification, since a sheet now exists.
        anwenden(context);
    }

    /**
     * Removes the sheet, all documents (an empty keep-list keeps none), the key entry, the lockout
     * counters and the dynamic shortcut. It then calls anwenden, which disables the launcher entry
     * and cancels the notification because no sheet exists. Errors from deleting the key or
     * removing the shortcut are ignored.
     */
    public void loeschen(Context context) {
        datei(context).delete();
        dokBehalten(context, EmptyLists.INSTANCE);
        try {
            keystore().deleteEntry(ALIAS);
        } catch (Exception ignored) {}
        prefs(context).edit().remove("fehler").remove("sperreBis").apply();
        try {
            List<String> ids = Lists.of(VERKNUEPFUNG_ID);
            // ShortcutManager exists only from API 25, so older systems skip the removal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                DynamicShortcutApi.remove(
                    context.getSystemService(ShortcutManager.class),
                    ids
                );
            }
            ShortcutSupport.saver(context).getClass();
            Iterator it = ((ArrayList) ShortcutSupport.listeners(context)).iterator();
            if (it.hasNext()) {
                if (it.next() == null) throw null;
                throw new ClassCastException();
            }
        } catch (Exception ignored) {}
        anwenden(context);
    }

    /**
     * Defaults to true, so the launcher entry appears as soon as a sheet exists unless it is
     * switched off.
     */
    public boolean symbolAn(Context context) {
        return prefs(context).getBoolean("symbol", true);
    }

    /**
     * Defaults to false, so the lock-screen notification appears only after it is switched on.
     */
    public boolean benachrichtigungAn(Context context) {
        return prefs(context).getBoolean("benachrichtigung2", false);
    }

    /**
     * Stores both switches in one edit and applies them right away.
     */
    public void wegeSetzen(Context context, boolean symbol, boolean benachrichtigung) {
        prefs(context)
            .edit()
            .putBoolean("symbol", symbol)
            .putBoolean("benachrichtigung2", benachrichtigung)
            .apply();
        anwenden(context);
    }

    /**
     * Enables the NotfallSymbol component only when a sheet exists and the symbol switch is on; in
     * every other case, for example after loeschen, it is disabled.
     */
    public void anwenden(Context context) {
        boolean vorhanden = vorhanden(context);
        boolean amEinstieg = vorhanden && symbolAn(context);
        PackageManager pm = context.getPackageManager();
        ComponentName komponente = new ComponentName(context, "tech.cydetra.download.NotfallSymbol");
        int ziel = amEinstieg
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // The setting is written only when it differs; DONT_KILL_APP keeps the running process
        // alive while the component changes.
        if (pm.getComponentEnabledSetting(komponente) != ziel) {
            pm.setComponentEnabledSetting(komponente, ziel, PackageManager.DONT_KILL_APP);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted or refreshed only when a sheet exists and the switch is on;
        // otherwise it is cancelled by its fixed id.
        if (vorhanden && benachrichtigungAn(context)) {
            benachrichtigen(context, nm);
        } else {
            nm.cancel(BENACHRICHTIGUNG_ID);
        }
    }

    /**
     * Remaining lockout in milliseconds; it is 0 when no lock was ever set (sperreBis defaults to
     * 0) or when the lock has run out.
     */
    public long wartezeit(Context context) {
        long bis = prefs(context).getLong("sperreBis", 0L);
        long rest = bis - System.currentTimeMillis();
        return rest < 0 ? 0 : rest;
    }

    /**
     * Counts a wrong PIN. From the third failure on, the lock lasts 30 s, doubled with each
     * further failure and capped at 1800 s. Failures 3, 4 and 5 give 30, 60 and 120 s; failure 9
     * gives 30<<6 = 1920, cut to 1800. stufe stops at 6, so the shift never grows past that.
     */
    public void fehlversuch(Context context) {
        SharedPreferences p = prefs(context);
        int fehler = p.getInt("fehler", 0) + 1;
        SharedPreferences.Editor e = p.edit().putInt("fehler", fehler);
        if (fehler >= 3) {
            int stufe = Math.min(fehler - 3, 6);
            long sek = Math.min(30L << stufe, 1800L);
            e.putLong("sperreBis", System.currentTimeMillis() + sek * 1000L);
        }
        e.apply();
    }

    /**
     * A correct PIN clears both the failure counter and any running lock.
     */
    public void pinRichtig(Context context) {
        prefs(context).edit().remove("fehler").remove("sperreBis").apply();
    }

    /**
     * NEW_TASK lets the activity start from outside an activity, such as from the notification;
     * CLEAR_TASK makes each opening start a fresh task.
     */
    public Intent oeffnenIntent(Context context) {
        Intent i = new Intent(context, NotfallActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
        return i;
    }

    /**
     * Computes the first PBKDF2-HMAC-SHA256 block: U1 = HMAC(pin, salz || 00000001), then each
     * further round is U = HMAC(U), and all values are XORed together into 32 bytes. With runden =
     * 1 the result is U1 alone; values below 1 give the same result because the loop does not run.
     */
    public byte[] pbkdf2(String pin, byte[] salz, int runden) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Objects.requireNonNull(pin.getBytes(TextCharset.CHARSET)), "HmacSHA256"));
        mac.update(salz);
        mac.update(new byte[] {0, 0, 0, 1});
        byte[] u = mac.doFinal();
        byte[] ergebnis = Arrays.copyOf(u, u.length);
        for (int i = 1; i < runden; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < ergebnis.length; j++) ergebnis[j] = (byte) (ergebnis[j] ^ u[j]);
        }
        return ergebnis;
    }

    /**
     * A sheet without a pin object counts as unprotected, so any PIN matches. Otherwise salz and
     * wert are read as hex, and runden defaults to 120000 and is clamped to 1..10000000. isEqual
     * compares the whole arrays, so a wert of the wrong length fails. Missing fields or bad hex
     * throw and give false.
     */
    public boolean pinPasst(JSONObject blatt, String pin) {
        JSONObject p = blatt.optJSONObject("pin");
        if (p == null) return true;
        try {
            String saltHex = p.getString("salz");
            byte[] salz = hex(saltHex);
            int runden = IntRanges.coerceIn(p.optInt("runden", 120_000), 1, 10_000_000);
            String werteHex = p.getString("wert");
            byte[] erwartet = hex(werteHex);
            return MessageDigest.isEqual(pbkdf2(pin, salz, runden), erwartet);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the launcher to pin a shortcut to NotfallActivity. Returns false when pinning is not
     * supported or the shortcut is invalid. On API 26 and later it returns the result of the pin
     * request; on older systems it returns true after sending the legacy install broadcast.
     */
    public boolean verknuepfung(Context context, String name) {
        if (!ShortcutSupport.pinSupported(context)) return false;
        // A blank name gives plain NOTFALL; otherwise the trimmed name is appended and the label
        // is cut to 25 chars, so " Anna " gives NOTFALL · Anna.
        String kurz = StringFunctions.isBlank(name)
            ? "NOTFALL"
            : StringFunctions.take(25, "NOTFALL · " + StringFunctions.trim(name));
        PinnedShortcut ks = new PinnedShortcut();
        ks.context = context;
        ks.label = kurz;
        ks.longLabel = StringFunctions.trim("NOTFALL – Notfallblatt " + StringFunctions.trim(name)).toString();
        ks.icon = IconCompat.createWithResource(context.getResources(), context.getPackageName(), R.mipmap.ic_notfall);
        ks.intents = new Intent[] { new Intent(context, NotfallActivity.class).setAction(Intent.ACTION_MAIN) };
        if (TextUtils.isEmpty(ks.label)) {
            Failures.fail("Shortcut must have a non-empty label");
            return false;
        }
        if (ks.intents == null || ks.intents.length == 0) {
            Failures.fail("Shortcut must have an intent");
            return false;
        }
        // The shortcut is also published as a dynamic shortcut; a failure there does not stop the
        // pin request.
        try { ShortcutSupport.publish(context, Lists.of(ks)); } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ShortcutPinApi.requestPin(context.getSystemService(ShortcutManager.class), ks.toShortcutInfo());
        }
        if (!ShortcutSupport.pinSupported(context)) return false;
        // Below API 26 the shortcut is described through extras of the launcher install broadcast,
        // which uses the last intent of the shortcut.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra("android.intent.extra.shortcut.INTENT", ks.intents[ks.intents.length - 1]);
        intent.putExtra("android.intent.extra.shortcut.NAME", ks.label.toString());
        IconCompat ic = ks.icon;
        if (ic != null) {
            Context symbolKontext = ks.context;
            // For a resource icon whose stored object has the form package:type/entry, the id is
            // looked up again by that name and kept if it changed. For example,
            // tech.cydetra.download:mipmap/ic_notfall splits into package tech.cydetra.download,
            // type mipmap and entry ic_notfall.
            if (ic.mType == 2) {
                Object objekt = ic.mObj1;
                if (objekt != null) {
                    String quelle = (String) objekt;
                    if (quelle.contains(":")) {
                        String rest = quelle.split(":", -1)[1];
                        String typ = rest.split("/", -1)[0];
                        String eintrag = rest.split("/", -1)[1];
                        String paketName = quelle.split(":", -1)[0];
                        if ("0_resource_name_obfuscated".equals(eintrag)) {
                            Log.i("IconCompat", "Found obfuscated resource, not trying to " +
                                    "update resource id for it");
                        } else {
                            String resPaket = ic.getResPackage();
                            Resources resources = null;
                            // Resources of the android package come from Resources.getSystem();
                            // any other package is looked up through the package manager,
                            // uninstalled packages included.
                            if ("android".equals(resPaket)) {
                                resources = Resources.getSystem();
                            } else {
                                PackageManager packageManager = symbolKontext.getPackageManager();
                                try {
                                    ApplicationInfo applicationInfo = packageManager
                                            .getApplicationInfo(resPaket,
                                                    PackageManager.GET_UNINSTALLED_PACKAGES);
                                    if (applicationInfo != null) {
                                        resources = packageManager.getResourcesForApplication(
                                                applicationInfo);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.e("IconCompat", "Unable to find pkg=" + resPaket + " for icon", e);
                                }
                            }
                            int identifier = resources.getIdentifier(eintrag, typ, paketName);
                            if (ic.mInt1 != identifier) {
                                Log.i("IconCompat", "Id has changed for " + resPaket + " " + quelle);
                                ic.mInt1 = identifier;
                            }
                        }
                    }
                }
            }
            // Type 1 passes the bitmap and type 2 a resource reference in the icon's package. Type
            // 5 passes a bitmap converted with createLegacyIconFromAdaptiveIcon. Any other type
            // fails and returns false.
            int i = ic.mType;
            if (i == 1) {
                intent.putExtra("android.intent.extra.shortcut.ICON", (Bitmap) ic.mObj1);
            } else if (i == 2) {
                try {
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                            Intent.ShortcutIconResource.fromContext(
                                    symbolKontext.createPackageContext(ic.getResPackage(), 0), ic.mInt1));
                } catch (PackageManager.NameNotFoundException e2) {
                    throw new IllegalArgumentException("Can't find package " + ic.mObj1, e2);
                }
            } else if (i == 5) {
                intent.putExtra("android.intent.extra.shortcut.ICON",
                        IconCompat.createLegacyIconFromAdaptiveIcon((Bitmap) ic.mObj1, true));
            } else {
                Failures.fail("Icon type not supported for intent shortcuts");
                return false;
            }
        }
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * A document id is exactly 16 lowercase hex chars, so it can hold no slash or dot and always
     * names a single file inside the notfall folder.
     */
    private static final CompiledRegex DOK_ID = new CompiledRegex("^[0-9a-f]{16}$");

    /**
     * Collects ids from file names of the form dok-<id>.enc; blatt.enc, temp files and anything
     * else fail the pattern and are skipped. For example, dok-0123456789abcdef.enc yields
     * 0123456789abcdef. A missing folder makes listFiles return null, which gives the empty list.
     */
    public List<String> dokIds(Context context) {
        File verzeichnis = new File(context.getFilesDir(), "notfall");
        File[] dateien = verzeichnis.listFiles();
        if (dateien == null) return EmptyLists.INSTANCE;
        ArrayList<String> ids = new ArrayList<>();
        for (File f : dateien) {
            Pattern muster = Pattern.compile("^dok-([0-9a-f]{16})\\.enc$");
            String name = f.getName();
            Matcher treffer = muster.matcher(name);
            boolean gefunden = treffer.find(0);
            MatcherResult ergebnis = null;
            if (gefunden) ergebnis = new MatcherResult(treffer, name);
            MatchGroupList gruppen = ergebnis == null ? null : (MatchGroupList) ergebnis.groupValues();
            String id = gruppen == null ? null : (String) gruppen.get(1);
            if (id != null) ids.add(id);
        }
        return ids;
    }

    /**
     * Base64-decodes the payload, encrypts it with the shared key and stores it under the id,
     * using the same temp-file rename as setzen. An id that fails DOK_ID goes to Failures.fail,
     * and nothing is written.
     */
    public void dokSetzen(Context context, String id, String datenBase64) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if (!DOK_ID.pattern.matcher(id).matches()) {
            Failures.fail("ungültige Kennung");
            return;
        }
        File f = dokDatei(context, id);
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(f.getParentFile(), "dok.tmp");
        FileBytes.write(tmp, verschluesseln(Base64.decode(datenBase64, 0)));
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    /**
     * Returns the plaintext, or null for an invalid id, a missing file or any decryption failure.
     */
    public byte[] dokLesen(Context context, String id) {
        if (!DOK_ID.pattern.matcher(id).matches()) return null;
        File f = dokDatei(context, id);
        if (!f.exists()) return null;
        try {
            return entschluesseln(FileBytes.read(f));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes every stored document whose id is not in ids; an empty list removes them all.
     */
    public void dokBehalten(Context context, List<String> ids) {
        for (String id : dokIds(context)) {
            if (!ids.contains(id)) dokDatei(context, id).delete();
        }
    }

    /**
     * Returns the photo only when person.foto is a data:image/ URI that contains a comma; the text
     * after the comma is Base64-decoded. Without a person object the URI is empty and the result
     * is null; bad Base64 is caught and also gives null.
     */
    public byte[] foto(JSONObject blatt) {
        JSONObject p = blatt.optJSONObject("person");
        String foto = p == null ? null : p.optString("foto");
        String uri = foto == null ? "" : foto;
        int komma = StringFunctions.indexOf(0, 6, uri, ",", false);
        if (!uri.startsWith("data:image/") || komma < 0) return null;
        try {
            return Base64.decode(uri.substring(komma + 1), 0);
        } catch (Exception e) {
            return null;
        }
    }

    // Benachrichtigung auf dem Sperrbildschirm.
    private static final int BENACHRICHTIGUNG_ID = 20560;
    /**
     * Channel id used both to look up the channel and to create it.
     */
    public static final String KANAL = "notfallblatt";

    public boolean benachrichtigungenErlaubt(Context context) {
        return NotificationPermission.enabled(new NotificationManagerHolder(context).manager);
    }

    /**
     * On API 26 and later the channel is created only when it is missing, so later calls reuse the
     * existing one.
     */
    private void benachrichtigen(Context context, NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(KANAL) == null) {
            ChannelApi.prepare();
            NotificationChannel kanal = new NotificationChannel(
                KANAL,
                "Notfallblatt",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            kanal.setDescription(
                "Öffnet dein Notfallblatt vom Sperrbildschirm aus – für Rettungsdienst und Helfer."
            );
            // No sound, vibration or badge; VISIBILITY_PUBLIC shows the full content on the lock
            // screen.
            kanal.setSound(null, null);
            kanal.enableVibration(false);
            kanal.setShowBadge(false);
            kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(kanal);
        }
        // A fixed request code with UPDATE_CURRENT keeps a single PendingIntent that each call
        // refreshes; IMMUTABLE prevents the receiving side from changing it.
        PendingIntent oeffnen = PendingIntent.getActivity(
            context,
            BENACHRICHTIGUNG_ID + 1,
            oeffnenIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationBuilder b = new NotificationBuilder(context, KANAL);
        b.notification.icon = R.drawable.ic_notfall_klein;
        b.color = 0xFFC62828;
        b.title = NotificationBuilder.limitLength("🆘 NOTFALL – Notfallblatt öffnen");
        b.text = NotificationBuilder.limitLength("Für Rettungsdienst: Allergien, Medikamente, Kontakte");
        b.priority = Notification.PRIORITY_DEFAULT;
        b.category = "status";
        b.visibility = Notification.VISIBILITY_PUBLIC;
        // Ongoing keeps the notification from being swiped away; ONLY_ALERT_ONCE and silent let
        // repeated anwenden calls refresh it without alerting again.
        b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        b.silent = true;
        b.showWhen = false;
        b.contentIntent = oeffnen;
        Notification n = b.build();
        try {
            nm.notify(BENACHRICHTIGUNG_ID, n);
        } catch (SecurityException ignored) {
            // Ohne Berechtigung bleibt die Benachrichtigung aus.
        }
    }

    /**
     * files/notfall/blatt.enc; dokDatei puts the documents in the same folder.
     */
    private File datei(Context context) {
        return new File(new File(context.getFilesDir(), "notfall"), "blatt.enc");
    }

    private File dokDatei(Context context, String id) {
        return new File(new File(context.getFilesDir(), "notfall"), "dok-" + id + ".enc");
    }

    // Ergebnis: IV, gefolgt von Chiffrat und Tag.
    private byte[] verschluesseln(byte[] klartext) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The cipher picks its own IV when initialised with the key, and getIV reads it back;
        // entschluesseln and lesen expect that IV in the first 12 bytes.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, schluessel());
        byte[] iv = c.getIV();
        byte[] verpackt = c.doFinal(klartext);
        int laenge = iv.length;
        byte[] paket = Arrays.copyOf(iv, laenge + verpackt.length);
        System.arraycopy(verpackt, 0, paket, laenge, verpackt.length);
        return paket;
    }

    /**
     * Same steps as the decrypt path in lesen, but exceptions pass to the caller; a missing key
     * makes key.getClass() throw.
     */
    private byte[] entschluesseln(byte[] paket) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        Key key = keystore().getKey(ALIAS, null);
        key.getClass();
        c.init(Cipher.DECRYPT_MODE, (SecretKey) key, new GCMParameterSpec(128, paket, 0, 12));
        byte[] klartext = c.doFinal(paket, 12, paket.length - 12);
        return klartext;
    }

    /**
     * Opens and loads the AndroidKeyStore on every call; any error is rethrown unchanged without
     * being declared.
     */
    private KeyStore keystore() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            return store;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reuses the key stored under ALIAS if there is one; otherwise it creates a key, first asking
     * for StrongBox and, if that throws, trying again without it.
     */
    private SecretKey schluessel() throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        KeyStore store = keystore();
        Key vorhanden = store.getKey(ALIAS, null);
        if (vorhanden instanceof SecretKey) return (SecretKey) vorhanden;
        try {
            return schluesselBauen(true);
        } catch (Exception e) {
            return schluesselBauen(false);
        }
    }

    /**
     * Builds a 256-bit AES key for GCM without padding, usable to encrypt and decrypt. StrongBox
     * is requested only on API 28 and later; on older versions both attempts build the same spec.
     */
    private static SecretKey schluesselBauen(boolean strongBox) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StrongBoxApi.enable(b);
        }
        KeyGenParameterSpec spec = b.build();
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(spec);
        SecretKey key = generator.generateKey();
        return key;
    }

    /**
     * Holds the switches symbol and benachrichtigung2 and the lockout values fehler and sperreBis.
     */
    public SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {0x0a, 0xff}. An odd trailing digit is
     * dropped, and non-hex text throws NumberFormatException.
     */
    private byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    // Reicht geprüfte Ausnahmen weiter, ohne sie zu deklarieren.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
