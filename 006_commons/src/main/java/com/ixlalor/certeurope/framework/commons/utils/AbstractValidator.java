package com.ixlalor.certeurope.framework.commons.utils;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractValidator {

    /**
     * Etant donné un entier, le décompose en liste d'entiers (chaque chiffre).
     *
     * @param number
     *            le nombre
     * @return la décomposition en chiffres
     */
    protected List<Integer> extractDigits(int number) {
        String s = String.valueOf(number);
        List<Integer> res = Lists.newArrayList();
        for (char c : s.toCharArray()) {
            res.add(Integer.valueOf(String.valueOf(c)));
        }
        return res;
    }

    /**
     * Valide que la chaine de caractères en entrée soit non nulle et non vide.
     *
     * @param s
     */
    protected void validateHasText(String s) {
        if (!org.springframework.util.StringUtils.hasText(StringUtils.trim(s))) {
            throw new IllegalArgumentException("The string value was null or empty");
        }
    }
}
