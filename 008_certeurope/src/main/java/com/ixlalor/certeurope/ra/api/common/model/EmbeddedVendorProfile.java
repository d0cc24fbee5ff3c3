package com.ixlalor.certeurope.ra.api.common.model;

/**
 * The vendor profile embedded in a user token ("$vendorProfile"). The client reads none of its properties.
 */
public class EmbeddedVendorProfile {

}
