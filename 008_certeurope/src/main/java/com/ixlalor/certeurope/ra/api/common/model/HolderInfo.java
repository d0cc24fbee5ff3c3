/*
 * Mutable bean of a token holder's identity and contact details: nine String fields, each with a
 * plain getter and setter that store and return the value as given.
 */
package com.ixlalor.certeurope.ra.api.common.model;

/**
 * The holder of a token, as given in a token request.
 */
public class HolderInfo {

    /**
     * Every field is null until its setter is called. No setter checks format, length or
     * emptiness, so an empty string is kept as it is.
     */
    private String firstname;
    private String lastname;
    private String address;
    private String postalCode;
    private String city;
    private String country;
    private String email;
    /**
     * cell and email are stored independently of otpContact; nothing in this class links
     * otpContact to either of them or checks it against them.
     */
    private String cell;
    private String otpContact;

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(final String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(final String lastname) {
        this.lastname = lastname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(final String cell) {
        this.cell = cell;
    }

    public String getOtpContact() {
        return otpContact;
    }

    public void setOtpContact(final String otpContact) {
        this.otpContact = otpContact;
    }

}
