/*
 * Builds a Base64 SHA-256 fingerprint of request parameters, a nonce and, in one variant, a file's
 * bytes. Parameters are first turned into name and value UTF-8 byte arrays in sorted name order,
 * extra arrays are appended, and all arrays are hashed as one buffer. The same map contents and
 * nonce therefore give the same string whatever the map's iteration order.
 */
package com.ixlalor.certeurope.framework.crypto.hash.impl;

import com.ixlalor.certeurope.framework.crypto.hash.RequestParametersHasher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestParametersHasherImpl implements RequestParametersHasher {

    private static final Logger logger = LoggerFactory.getLogger(RequestParametersHasherImpl.class);

    @Override
    public String createHashFromRequestParams(Map<String, String> parametersAndValues, String nonce) {
        List<byte[]> bytesArrays = getBytesArraysFromParametersMap(parametersAndValues);

        // The nonce is always the last array hashed, after every parameter pair.
        bytesArrays.add(asBytesArray(nonce));

        return computeSha256FromBytesArrays(bytesArrays);
    }

    @Override
    public String createHashFromRequestParamsAndFile(Map<String, String> parametersAndValues, byte[] file, String nonce) {
        List<byte[]> bytesArrays = getBytesArraysFromParametersMap(parametersAndValues);

        // The file bytes go between the parameter pairs and the nonce, so moving them changes the
        // hash.
        bytesArrays.add(file);

        bytesArrays.add(asBytesArray(nonce));

        return computeSha256FromBytesArrays(bytesArrays);
    }

    private List<byte[]> getBytesArraysFromParametersMap(Map<String, String> parametersAndValues) {
        logger.debug("Iterating over the {} parameter(s)", parametersAndValues.size());

        List<byte[]> res = new ArrayList<>();

        // Copying the keys into a TreeSet puts them in natural String order: for {b=2, a=1} the
        // arrays become "a", "1", "b", "2".
        SortedSet<String> keys = new TreeSet<>(parametersAndValues.keySet());

        for (String paramName : keys) {
            String paramValue = parametersAndValues.get(paramName);

            logger.debug("Using parameter [{} => {}]", paramName, paramValue);

            res.add(asBytesArray(paramName));
            res.add(asBytesArray(paramValue));
         }

        return res;
    }

    private byte[] asBytesArray(String s) {
        try {
            // UTF-8 is always available on the Java platform, so the wrapped exception is not
            // expected in practice.
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String computeSha256FromBytesArrays(List<byte[]> bytesArrays) {
        logger.debug("Computing the SHA-256 from {} array(s) of bytes", bytesArrays.size());

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (byte[] byteArray : bytesArrays) {
                logger.debug("Using a byte array of length {}", byteArray.length);
                baos.write(byteArray);
                // A byte of value 15 follows every array, including the last. This keeps
                // boundaries distinct, so name "ab" with value "c" hashes differently from name
                // "a" with value "bc".
                baos.write(15);
            }

            // The 32-byte digest encodes to a 44-character Base64 string.
            return Base64.encodeBase64String(DigestUtils.sha256(baos.toByteArray()));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
