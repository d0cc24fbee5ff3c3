/*
 * Stand-in for the maker's commons library (com.ixlalor.certeurope.commons.certificate): reads a CRL from an LDAP
 * URL (ldap://host/dn?attribute) through JNDI for CertificateUtil.downloadCRL.
 */
package com.ixlalor.certeurope.commons.certificate;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

public class ExtLDAPStrategy {

    private static final String DEFAULT_ATTRIBUTE = "certificateRevocationList;binary";

    public byte[] download(String url, int timeout) throws IOException, NamingException {
        int query = url.indexOf('?');
        String attributeName = query < 0 || query == url.length() - 1 ? DEFAULT_ATTRIBUTE : url.substring(query + 1);
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, query < 0 ? url : url.substring(0, query));
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));
        InitialDirContext context = new InitialDirContext(env);
        try {
            Attribute attribute = context.getAttributes("", new String[] {attributeName}).get(attributeName);
            if (attribute == null) {
                throw new IOException("No attribute " + attributeName + " at " + url);
            }
            return (byte[]) attribute.get();
        } finally {
            context.close();
        }
    }
}
