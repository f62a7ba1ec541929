/*
 * Wraps a colour as a packed ARGB int. The colour can be built from a hex string, a colour
 * resource, separate channels, or another colour plus per-channel offsets, and the channels can be
 * read back. The hex form is kept only when it was given; otherwise toString derives it once and
 * caches it.
 */
package com.allatra.libui.views.view;

import android.content.Context;
import android.graphics.Color;

import com.allatra.libui.utils.UIUtils;

public class Shade {

    private final int dec;
    private String hex;

    public Shade(String hex) {
        this.hex = hex;
        this.dec = Color.parseColor(hex);
    }

    public Shade(int dec) {
        this.dec = dec;
    }

    public Shade(Context context, int colorRes) {
        this.dec = context.getResources().getColor(colorRes);
    }

    /**
     * The int cast truncates each channel float, so 127.9 becomes 127.
     */
    public Shade(float alpha, float red, float green, float blue) {
        this.dec = Color.argb((int) alpha, (int) red, (int) green, (int) blue);
    }

    /**
     * Offsets are added to the base colour's channels, and a null offset leaves that channel as it
     * is; for example alpha 200 with offset 30 gives 230.
     */
    public Shade(Shade color, Integer alpha, Integer red, Integer green, Integer blue) {
        if (alpha == null) alpha = 0;
        if (red == null) red = 0;
        if (green == null) green = 0;
        if (blue == null) blue = 0;

        int a = alpha + color.a();
        int r = red + color.r();
        int g = green + color.g();
        int b = blue + color.b();

        dec = Color.argb(a, r, g, b);
    }

    public int getDec() {
        return dec;
    }

    public int a() {
        return Color.alpha(dec);
    }

    public int r() {
        return Color.red(dec);
    }

    public int g() {
        return Color.green(dec);
    }

    public int b() {
        return Color.blue(dec);
    }

    @Override
    public String toString() {
        if (hex == null)
            hex = UIUtils.hexFromDec(dec);
        return "Shade{" + hex + "}";
    }
}
