package com.ixlalor.certeurope.trustedkeymanager.common;

/**
 * A country of the country list: its ISO code and its label.
 */
public class Country implements Comparable<Country> {

    private String shortValue;
    private String label;

    public Country(String shortValue, String label) {
        this.shortValue = shortValue;
        this.label = label;
    }

    public String getShortValue() {
        return shortValue;
    }

    /**
     * Countries are sorted by label.
     */
    @Override
    public int compareTo(Country other) {
        return label.compareTo(other.label);
    }

    /**
     * The label is what the combo box shows.
     */
    @Override
    public String toString() {
        return label;
    }
}
