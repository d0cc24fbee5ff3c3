package com.ixlalor.certeurope.framework.commons.utils;

import com.google.common.base.Predicate;

import org.springframework.util.StringUtils;

/**
 * Donne des outils generiques pour l'utilisation des String.
 */
public class Strings {
    /**
     * Concatene la representation textuelle des objets donnes, sans separateur.
     *
     * @param objects
     *            les objets a concatener.
     * @return la concatenation des elements.
     */
    public static final String toConcatString(final Object... objects) {
        final StringBuilder builder = new StringBuilder();

        if (objects != null && objects.length > 0)
            for (final Object object : objects)
                builder.append(object);

        return builder.toString();
    }

    /** Predicate pour filtrer les String contenant des donnees. */
    public static final transient Predicate<String> NOT_EMPTY_STRING = new Predicate<String>() {
        @Override
        public boolean apply(final String input) {
            return StringUtils.hasLength(input);
        }
    };

    private Strings() {
        super();
    }
}
