package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param;

/**
 * The timestamp providers the engine talks to: InfoCert (REST API with an OAuth access token) or Cryptomathic
 * (RFC 3161 over HTTP, or over TCP for a "host:port" URL).
 */
public enum TSPProvider {
    INFOCERT,
    CRYPTOMATHIC
}
