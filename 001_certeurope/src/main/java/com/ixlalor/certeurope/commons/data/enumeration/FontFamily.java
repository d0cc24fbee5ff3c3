package com.ixlalor.certeurope.commons.data.enumeration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Font families of a text drawn by ImageMagick: {@link #toString()} is the ImageMagick font name, to which a
 * {@link FontStyle} adds its suffix (e.g. {@code Arimo-Bold}). The fonts come from the Debian package fonts-croscore.
 */
public enum FontFamily {

    Arimo(0, "Arimo"),
    Tinos(1, "Tinos"),
    Cousine(2, "Cousine");

    private int value;

    private String imageMagickName;

    private static final Map<Integer, FontFamily> mappings;

    static {
        final HashMap<Integer, FontFamily> temp = new HashMap<Integer, FontFamily>();
        for (final FontFamily ff : values())
            temp.put(ff.getValue(), ff);
        mappings = Collections.unmodifiableMap(temp);
    }

    private FontFamily(final int value, final String imageMagickName) {
        this.value = value;
        this.imageMagickName = imageMagickName;
    }

    public int getValue() {
        return value;
    }

    public static final Optional<FontFamily> valueOfByValue(final int value) {
        return Optional.ofNullable(mappings.get(value));
    }

    @Override
    public String toString() {
        return imageMagickName;
    }
}
