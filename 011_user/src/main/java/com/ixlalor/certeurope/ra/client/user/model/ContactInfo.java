package com.ixlalor.certeurope.ra.client.user.model;

/**
 * The contact (e-mail address or phone number) to which an OTP is sent.
 */
public class ContactInfo {

    private String contact;
    private String contactType;

    public String getContact() {
        return contact;
    }

    public void setContact(final String contact) {
        this.contact = contact;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(final String contactType) {
        this.contactType = contactType;
    }

}
