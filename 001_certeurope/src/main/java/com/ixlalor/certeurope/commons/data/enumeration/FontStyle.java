/*
 * Maps font style combinations to integer codes and back: each constant carries a code, and a
 * static table built once from all constants resolves a code to its constant.
 */
package com.ixlalor.certeurope.commons.data.enumeration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Each code is a sum of flags: Bold 1, Italic 2, Underline 4, Strikethru 8, so Bold_Underline is
 * 1+4=5.
 */
public enum FontStyle {

    Normal(0),
    Bold(1),
    Italic(2),
    Bold_Italic(3),
    Underline(4),
    Bold_Underline(5),
    Italic_Underline(6),
    Bold_Italic_Underline(7),
    Strikethru(8),
    Bold_Strikethru(9),
    Italic_Strikethru(10),
    Bold_Italic_Strikethru(11),
    Underline_Strikethru(12),
    Bold_Underline_Strikethru(13),
    Italic_Underline_Strikethru(14),
    Bold_Italic_Underline_Strikethru(15);

    private int value;

    private static final Map<Integer, FontStyle> mappings;

    static {
        final HashMap<Integer, FontStyle> temp = new HashMap<Integer, FontStyle>();
        for (final FontStyle ft : values())
            temp.put(ft.getValue(), ft);
        mappings = Collections.unmodifiableMap(temp);
    }

    private FontStyle(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns empty for any code outside 0–15, for example 16.
     */
    public static final Optional<FontStyle> valueOfByValue(final int value) {
        return Optional.ofNullable(mappings.get(value));
    }
}
