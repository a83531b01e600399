// Stand-in for the maker's utility library com.valdetra.utils (not served by any registry): system properties
// read through android.os.SystemProperties (by reflection; Robolectric shadows it), colour blending and the
// byte packing of platform states.
package com.valdetra.utils;

import android.graphics.Color;

import java.lang.reflect.Method;

public final class Utils {
    private Utils() {}

    private static Object prop(String name, Class<?> type, String key, Object def) {
        try {
            Method m = Class.forName("android.os.SystemProperties").getMethod(name, String.class, type);
            return m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getPropForInt(String key, int def) { return (Integer) prop("getInt", int.class, key, def); }

    public static String getPropForString(String key, String def) { return (String) prop("get", String.class, key, def); }

    public static boolean getPropForBoolean(String key, boolean def) {
        return (Boolean) prop("getBoolean", boolean.class, key, def);
    }

    /** Colour `step` of `steps` on the straight ARGB line from `from` to `to`. */
    public static int blendColor(int from, int to, int step, int steps) {
        float t = steps == 0 ? 1f : Math.max(0f, Math.min(1f, step / (float) steps));
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    /** Packs two 16-bit halves into one int: high in the upper half, low in the lower half. */
    public static int make16Int(int high, int low) { return (high << 16) | (low & 0xFFFF); }

    /** Byte `index` of `value`, 0 = lowest byte. */
    public static int byteIndex(int value, int index) { return (value >> (index * 8)) & 0xFF; }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
