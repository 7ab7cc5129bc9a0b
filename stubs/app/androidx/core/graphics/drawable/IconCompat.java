// Stand-in for AndroidX IconCompat: a resource icon (type 2) as used for launcher shortcuts.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;

public class IconCompat {
    public static final int TYPE_RESOURCE = 2;

    public int mType;
    public Object mObj1;
    public int mInt1;

    private IconCompat(int type) {
        mType = type;
    }

    /** Keeps "package:type/entry" (or just the package when res is null) and the id. */
    public static IconCompat createWithResource(Resources res, String pkg, int id) {
        IconCompat icon = new IconCompat(TYPE_RESOURCE);
        icon.mInt1 = id;
        if (res != null) {
            try {
                icon.mObj1 = res.getResourceName(id);
            } catch (Resources.NotFoundException e) {
                throw new IllegalArgumentException("Icon resource cannot be found");
            }
        } else {
            icon.mObj1 = pkg;
        }
        return icon;
    }

    public String getResPackage() {
        if (mType != TYPE_RESOURCE) {
            throw new IllegalStateException("called getResPackage() on " + this);
        }
        String name = (String) mObj1;
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    public Icon toIcon(Context context) {
        if (mType != TYPE_RESOURCE) {
            throw new IllegalStateException("Unknown type " + mType);
        }
        return Icon.createWithResource(getResPackage(), mInt1);
    }

    /** The centre 2/3 of an adaptive icon bitmap, the part a legacy launcher shows; shadow is not drawn. */
    public static Bitmap createLegacyIconFromAdaptiveIcon(Bitmap adaptive, boolean addShadow) {
        int size = (int) (Math.min(adaptive.getWidth(), adaptive.getHeight()) * 2f / 3f);
        Bitmap icon = Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888);
        new Canvas(icon).drawBitmap(adaptive,
                -(adaptive.getWidth() - size) / 2f, -(adaptive.getHeight() - size) / 2f,
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return icon;
    }
}
