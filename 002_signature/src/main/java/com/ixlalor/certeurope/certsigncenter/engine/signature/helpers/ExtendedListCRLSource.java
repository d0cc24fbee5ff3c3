/*
 * CRL source whose list starts as a copy of the given set, so the initial entries are distinct,
 * and can then grow one CRL at a time; addX509CRL does not check for duplicates, and a null set
 * throws NullPointerException.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import eu.europa.esig.dss.x509.crl.ListCRLSource;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Set;

public class ExtendedListCRLSource extends ListCRLSource {
    private static final long serialVersionUID = 6003890946884125357L;

    public ExtendedListCRLSource(Set<X509CRL> x509CRLs) {
        x509CRLList = new ArrayList<>(x509CRLs);
    }

    public void addX509CRL(X509CRL x509CRL) {
        x509CRLList.add(x509CRL);
    }
}
