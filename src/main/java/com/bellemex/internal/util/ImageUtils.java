package com.bellemex.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Locale;

/**
 * The SDK's button and bar images, drawn in code as plain placeholders: each key is one solid
 * shape (a circle for close, triangles for back, forward, play, maximize and minimize, a square for
 * pause, a bar for menu, a diamond for the rest) and bars are solid fills. The state in the key's
 * prefix picks the colour: normal or active light, pressed orange, disabled or inactive grey.
 */
public final class ImageUtils {

    private static final int ICON_SIZE = 48;
    private static final int BAR_SIZE = 4;
    private static final int COLOR_NORMAL = 0xFFEEEEEE;
    private static final int COLOR_PRESSED = 0xFFFF9900;
    private static final int COLOR_DISABLED = 0xFF777777;
    private static final int COLOR_BAR = 0xCC222222;
    private static final int COLOR_MODAL_CLOSE = 0xCC000000;

    private ImageUtils() {
    }

    /**
     * @param key an image name such as "modalClose", "newplayicon" or "pressedBrowserBack"
     */
    public static Bitmap getImageBitMapData(String key) {
        // A fixed locale makes keys lower-case the same way under any default locale. A null key
        // throws NullPointerException.
        String name = key.toLowerCase(Locale.ENGLISH);

        // Bars are tested before anything else. Without this early return "background" would reach
        // the "back" test below and draw a back triangle.
        if (name.contains("background") || name.contains("baricon")) {
            Bitmap bar = Bitmap.createBitmap(BAR_SIZE, BAR_SIZE, Bitmap.Config.ARGB_8888);
            bar.eraseColor(COLOR_BAR);
            return bar;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // "modal" is tested before the state prefixes, so "modalClose" gets the dark translucent
        // fill.
        if (name.startsWith("modal")) {
            paint.setColor(COLOR_MODAL_CLOSE);
        } else if (name.startsWith("pressed")) {
            paint.setColor(COLOR_PRESSED);
        } else if (name.startsWith("disabled") || name.startsWith("inactive")) {
            paint.setColor(COLOR_DISABLED);
        } else {
            paint.setColor(COLOR_NORMAL);
        }

        // The icon is 48 by 48 pixels with a transparent field around the shape.
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        // Shapes are placed as fractions of s. The close circle, for example, has radius 0.4 * 48
        // = 19.2 px around (24, 24).
        float s = ICON_SIZE;

        // The first matching word wins, so the order of these tests matters. "back" comes before
        // "play", so a key like "playback" draws a back triangle.
        if (name.contains("close")) {
            canvas.drawCircle(s / 2, s / 2, s * 0.4f, paint);
        } else if (name.contains("pause")) {
            canvas.drawRect(s * 0.25f, s * 0.25f, s * 0.75f, s * 0.75f, paint);
        } else if (name.contains("menu")) {
            canvas.drawRect(s * 0.2f, s * 0.4f, s * 0.8f, s * 0.6f, paint);
        } else if (name.contains("back")) {
            canvas.drawPath(polygon(s, 0.75f, 0.2f, 0.25f, 0.5f, 0.75f, 0.8f), paint);
        } else if (name.contains("forward") || name.contains("play")) {
            canvas.drawPath(polygon(s, 0.25f, 0.2f, 0.75f, 0.5f, 0.25f, 0.8f), paint);
        } else if (name.contains("maximize") || name.contains("expand")) {
            canvas.drawPath(polygon(s, 0.2f, 0.75f, 0.5f, 0.25f, 0.8f, 0.75f), paint);
        } else if (name.contains("minimize")) {
            canvas.drawPath(polygon(s, 0.2f, 0.25f, 0.8f, 0.25f, 0.5f, 0.75f), paint);
        } else {
            // A diamond through the points at 20% and 80% of each edge's middle.
            canvas.drawPath(polygon(s, 0.5f, 0.2f, 0.8f, 0.5f, 0.5f, 0.8f, 0.2f, 0.5f), paint);
        }
        return bitmap;
    }

    /**
     * A button background showing the pressed image while pressed, the disabled image while
     * disabled and the normal image otherwise.
     */
    public static Drawable getSelector(Context context, String normalKey, String pressedKey, String disabledKey) {
        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so a pressed, disabled button
        // shows the pressed image. The empty set goes last because it matches every state.
        selector.addState(new int[] { android.R.attr.state_pressed }, toDrawable(context, pressedKey));
        selector.addState(new int[] { -android.R.attr.state_enabled }, toDrawable(context, disabledKey));
        selector.addState(new int[0], toDrawable(context, normalKey));
        return selector;
    }

    private static Drawable toDrawable(Context context, String key) {
        return new BitmapDrawable(context.getResources(), getImageBitMapData(key));
    }

    /**
     * A closed path through the given points, each given as fractions of the size.
     */
    private static Path polygon(float size, float... points) {
        Path path = new Path();
        path.moveTo(points[0] * size, points[1] * size);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i] * size, points[i + 1] * size);
        }
        path.close();
        return path;
    }
}
