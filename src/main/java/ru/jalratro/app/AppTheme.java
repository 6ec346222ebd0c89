/*
 * Keeps a light/dark flag in the "appearance" preferences and derives every screen colour from it.
 * Each getter reads the flag again on every call and picks one of two fixed ARGB values, so a
 * change takes effect the next time colours are fetched. tint maps colours from the light palette
 * to their dark-theme role.
 */
package ru.jalratro.app;

import android.content.Context;

/**
 * Светлая/тёмная тема. Выбор хранится в настройках «appearance».
 */
final class AppTheme {
    static boolean dark(Context c) {
        return c.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("dark", false);
    }
    static void setDark(Context c, boolean on) {
        // apply() writes to disk in the background, but dark() sees the new value right away
        // because the in-memory preferences are updated first.
        c.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("dark", on).apply();
    }
    static int bg(Context c)      { return dark(c) ? 0xFF111111 : 0xFFF5F6F8; }
    static int surface(Context c) { return dark(c) ? 0xFF222222 : 0xFFFFFFFF; }
    static int field(Context c)   { return dark(c) ? 0xFF303030 : 0xFFEAEDF2; }
    static int ink(Context c)     { return dark(c) ? 0xFFF5F5F5 : 0xFF1B1F27; }
    static int muted(Context c)   { return dark(c) ? 0xFF96989D : 0xFF777D87; }
    static int accent(Context c)  { return dark(c) ? 0xFF579BFF : 0xFF428BF9; }
    static int primary(Context c) { return dark(c) ? 0xFF387FEA : 0xFF183A70; }
    static int line(Context c)    { return dark(c) ? 0xFF353535 : 0xFFE5E7EB; }

    /**
     * Локальные цвета экранов — палитра светлой темы. В тёмной теме известные светлые цвета
     * заменяются тёмным эквивалентом той же роли; любой другой цвет остаётся как был.
     */
    static int tint(Context c, int light) {
        // In the light theme every colour is returned unchanged.
        if (!dark(c)) return light;
        switch (light) {
            case 0xFFFFFFFF:
                return surface(c);
            // These six pale shades all become the dark field colour.
            case 0xFFE9EEF7: case 0xFFEDF1F8: case 0xFFE4EBF9:
            case 0xFFE3EAF6: case 0xFFE5EBF6: case 0xFFF0F3F8:
                return field(c);
            case 0xFFE5F6EE: case 0xFFE8EEF8:
                return 0xFF23332D;
            case 0xFFFCECEF:
                return 0xFF42262E;
            // Unlisted colours pass through even in the dark theme, so a new light shade must be
            // added here to be darkened.
            default:
                return light;
        }
    }
}
