package com.ixlalor.certeurope.commons.certificate;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Download of a binary attribute (by default the CRL) of an LDAP entry through JNDI. The URL is
 * {@code ldap://host[:port]/dn[?attribute]}.
 */
public class ExtLDAPStrategy {

    private static final String DEFAULT_ATTRIBUTE = "certificateRevocationList;binary";

    /**
     * @param url the LDAP URL of the entry
     * @param timeout connect and read timeout in milliseconds, 0 for none
     * @return the attribute's value
     * @throws IOException if the entry or its attribute can't be read
     */
    public byte[] download(String url, int timeout) throws IOException {
        String[] parts = url.split("\\?", -1);
        String attributeName = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : DEFAULT_ATTRIBUTE;

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, parts[0]);
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
        try {
            DirContext context = new InitialDirContext(env);
            try {
                Attribute attribute = context.getAttributes("", new String[]{attributeName}).get(attributeName);
                if (attribute == null || attribute.size() == 0) {
                    throw new IOException("No " + attributeName + " at " + url);
                }
                return (byte[]) attribute.get();
            } finally {
                context.close();
            }
        } catch (NamingException e) {
            throw new IOException("LDAP download of " + url + " failed", e);
        }
    }
}
