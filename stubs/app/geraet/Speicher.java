// Steht für den Speicher des Geräts (Dokumentenanbieter "com.android.externalstorage.documents")
// über einem echten Ordner: Wurzel aus der Systemeigenschaft "geraet.speicher", sonst "/".
package geraet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Dokumentenanbieter über dem Dateisystem. Dokument-IDs sind kanonische absolute Pfade unter der
 * Wurzel. Nur lesend: Abfragen von Dokumenten und Kinderlisten, Öffnen mit "r".
 *
 * <p>Ein schlichter ContentProvider mit den URI-Formen von DocumentsContract (Robolectric ruft
 * query mit Selektion auf, was android.provider.DocumentsProvider ablehnt). Wie dort gilt: eine
 * Dokument-URI unter einem Baum, deren Dokument nicht im Baum liegt, gibt SecurityException.
 */
public class Speicher extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /** Systemeigenschaft mit dem Wurzelordner des Speichers; ohne sie ist es "/". */
    public static final String EIGENSCHAFT = "geraet.speicher";

    /** URI-Formen (siehe art). */
    private static final int DOKUMENT = 2;
    private static final int KINDER = 3;

    private static final String[] DOKUMENT_SPALTEN = {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
    };
    /** Der Wurzelordner, kanonisch. */
    public static File wurzel() {
        return kanonisch(new File(System.getProperty(EIGENSCHAFT, "/")));
    }

    /** Dokument-URI einer Datei oder eines Ordners. */
    public static Uri dokument(File f) {
        // The document ID is the canonical absolute path, such as /x/y.txt under the root, whereas
        // the device's external storage provider uses IDs of the form volume:relative path, such
        // as primary:Download/y.txt, so IDs from this stub never equal those seen on a device.
        return DocumentsContract.buildDocumentUri(AUTHORITY, kanonisch(f).getPath());
    }

    /** Baum-URI eines Ordners, wie sie die Ordnerauswahl liefert. */
    public static Uri baum(File ordner) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, kanonisch(ordner).getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Welche URI-Form: document/X, document/X/children, tree/T/document/X[/children]. */
    private static int art(Uri uri) {
        if (!AUTHORITY.equals(uri.getAuthority())) return 0;
        List<String> p = uri.getPathSegments();
        switch (p.size()) {
            case 2:
                return "document".equals(p.get(0)) ? DOKUMENT : 0;
            case 3:
                return "document".equals(p.get(0)) && "children".equals(p.get(2)) ? KINDER : 0;
            case 4:
                return "tree".equals(p.get(0)) && "document".equals(p.get(2)) ? DOKUMENT : 0;
            case 5:
                return "tree".equals(p.get(0)) && "document".equals(p.get(2)) && "children".equals(p.get(4))
                    ? KINDER : 0;
            default:
                return 0;
        }
    }

    /** Wie DocumentsProvider: das Dokument einer Baum-URI muss im Baum liegen. */
    private void baumPruefen(Uri uri) {
        if (!DocumentsContract.isTreeUri(uri)) return;
        String baum = DocumentsContract.getTreeDocumentId(uri);
        String dok = DocumentsContract.getDocumentId(uri);
        if (baum.equals(dok)) return;
        if (!isChildDocument(baum, dok)) {
            throw new SecurityException("Document " + dok + " is not a descendant of " + baum);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (art(uri)) {
            case DOKUMENT:
                baumPruefen(uri);
                return queryDocument(DocumentsContract.getDocumentId(uri), projection);
            case KINDER:
                baumPruefen(uri);
                return queryChildDocuments(DocumentsContract.getDocumentId(uri), projection, sortOrder);
            default:
                throw new UnsupportedOperationException("Unsupported Uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        if (art(uri) != DOKUMENT) return null;
        baumPruefen(uri);
        try (Cursor c = queryDocument(DocumentsContract.getDocumentId(uri), new String[] {Document.COLUMN_MIME_TYPE})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (art(uri) != DOKUMENT) throw new FileNotFoundException("Kein Dokument: " + uri);
        baumPruefen(uri);
        return openDocument(DocumentsContract.getDocumentId(uri), mode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Nur lesbar");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Nur lesbar");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Nur lesbar");
    }

    /** Eine Zeile für das Dokument; leer, wenn es nicht (mehr) da ist. */
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOKUMENT_SPALTEN);
        File f;
        try {
            f = datei(documentId);
        } catch (FileNotFoundException e) {
            return c;
        }
        if (f.exists()) zeile(c, f);
        return c;
    }

    /** Die Kinder eines Ordners, nach Namen; Verweise, die aus dem Ordner führen, fehlen. */
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOKUMENT_SPALTEN);
        File ordner;
        try {
            ordner = datei(parentDocumentId);
        } catch (FileNotFoundException e) {
            return c;
        }
        File[] kinder = ordner.listFiles();
        if (kinder == null) return c;
        Arrays.sort(kinder);
        for (File k : kinder) {
            File echt;
            try {
                echt = k.getCanonicalFile();
            } catch (IOException e) {
                continue;
            }
            if (!echt.equals(ordner) && unter(ordner, echt) && echt.exists()) zeile(c, echt);
        }
        return c;
    }

    public ParcelFileDescriptor openDocument(String documentId, String mode) throws FileNotFoundException {
        File f = datei(documentId);
        if (!f.isFile()) throw new FileNotFoundException("Keine Datei: " + documentId);
        // Any mode other than "r" fails here with FileNotFoundException, while the device's
        // external storage provider also opens its documents for writing, for example in "w" or
        // "rw" mode.
        if (!"r".equals(mode)) throw new FileNotFoundException("Nur lesbar (Modus " + mode + "): " + documentId);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            return unter(datei(parentDocumentId), datei(documentId));
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /** Die Datei zu einer Dokument-ID; nur absolute Pfade unter der Wurzel. */
    private static File datei(String documentId) throws FileNotFoundException {
        if (documentId == null || !documentId.startsWith("/")) {
            throw new FileNotFoundException("Kein Dokument: " + documentId);
        }
        File f;
        try {
            f = new File(documentId).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException("Kein Dokument: " + documentId);
        }
        if (!unter(wurzel(), f)) throw new FileNotFoundException("Außerhalb des Speichers: " + documentId);
        return f;
    }

    private static void zeile(MatrixCursor c, File f) {
        boolean ordner = f.isDirectory();
        String name = f.getName().isEmpty() ? "Interner Speicher" : f.getName();
        // The flags column is always 0 in this stub, so no file or folder reports write, delete or
        // rename support, unlike the device provider, which sets such flags for writable
        // documents.
        c.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, f.getPath())
            .add(Document.COLUMN_DISPLAY_NAME, name)
            .add(Document.COLUMN_SIZE, ordner ? null : f.length())
            .add(Document.COLUMN_MIME_TYPE, typ(f, ordner))
            .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
            .add(Document.COLUMN_FLAGS, 0);
    }

    private static String typ(File f, boolean ordner) {
        if (ordner) return Document.MIME_TYPE_DIR;
        String name = f.getName();
        int punkt = name.lastIndexOf('.');
        if (punkt >= 0) {
            String endung = name.substring(punkt + 1).toLowerCase(Locale.ROOT);
            String typ = MimeTypeMap.getSingleton().getMimeTypeFromExtension(endung);
            if (typ != null) return typ;
        }
        return "application/octet-stream";
    }

    /** Liegt kind in eltern (oder ist es eltern)? Beide kanonisch. */
    private static boolean unter(File eltern, File kind) {
        String e = eltern.getPath();
        String k = kind.getPath();
        return k.equals(e) || k.startsWith(e.endsWith(File.separator) ? e : e + File.separator);
    }

    private static File kanonisch(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
