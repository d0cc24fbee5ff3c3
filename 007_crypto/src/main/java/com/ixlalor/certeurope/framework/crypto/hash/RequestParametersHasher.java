/*
 * Contract that turns request parameters plus a nonce, and optionally file bytes, into a string
 * hash.
 */
package com.ixlalor.certeurope.framework.crypto.hash;

import java.util.Map;

public interface RequestParametersHasher {

    public String createHashFromRequestParams(Map<String, String> parametersAndValues, String nonce);

    public String createHashFromRequestParamsAndFile(Map<String, String> parametersAndValues, byte[] file, String nonce);
}
