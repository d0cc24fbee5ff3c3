package com.ixlalor.certeurope.framework.commons.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LogStaticUtils {
    /**
     * Retournerl'equivalent du toString pour une liste ou les 3eme a length-2 eme elements ne seront pas affiches si la
     * taille de la liste depasse maxSize. Ex : <code>(item0, item1, ..., itemN-1, itemN)[size=value]</code>
     *
     * @param c
     * @return le toString avec une limitation de la taille.
     */
    public static String toStringWithMaxSize(final List<?> c, final int maxSize) {
        if (maxSize < 5) {
            throw new RuntimeException("The maximum size should be at least 5");
        }
        String result;
        if (c.size() <= maxSize) {
            result = c.toString();
        } else {
            result = "(" + c.get(0) + ", " + c.get(1) + ", ..., " + c.get(c.size() - 2) + ", "
                    + c.get(c.size() - 1) + ")[size=" + c.size() + "]";
        }
        return result;
    }

    /**
     * @see {@link LogStaticUtils#toStringWithMaxSize(List, int)}
     * @param c
     * @param maxSize
     * @return
     */
    public static String toStringWithMaxSize(final Set<?> c, final int maxSize) {
        return toStringWithMaxSize(new ArrayList<Object>(c), maxSize);
    }
}
