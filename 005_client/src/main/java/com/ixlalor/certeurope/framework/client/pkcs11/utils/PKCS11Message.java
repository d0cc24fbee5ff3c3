/*
 * Maps a token exception to a small set of PIN-related error codes by matching the exception
 * message exactly against PKCS#11 return-value names, falling back to UNKNOWN_ERROR.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Offer translation for PKCS11 messages.
 */
public class PKCS11Message {

    public enum ErrorCode {
        WRONG_PIN("CKR_PIN_INCORRECT"),
        LOCKED_PIN("CKR_PIN_LOCKED"),
        INVALID_PIN("CKR_PIN_INVALID"),
        PIN_LEN_RANGE("CKR_PIN_LEN_RANGE"),
        UNKNOWN_ERROR;

        private String label;
        /**
         * Label-to-constant lookup built once; UNKNOWN_ERROR has a null label, so it is filtered
         * out and can only come from the fallback.
         */
        public static final Map<String, ErrorCode> mappings = ImmutableMap.copyOf(
                Arrays.stream(ErrorCode.values())
                        .filter(c -> Objects.nonNull(c.getLabel()))
                        .collect(Collectors.toMap(c -> c.getLabel(), c -> c ))
        );

        ErrorCode(String label){
            this.label = label;
        }

        ErrorCode(){
        }

        public String getLabel() {
            return label;
        }

        public static Optional<ErrorCode> findByLabel(String label){
            Preconditions.checkArgument(Objects.nonNull(label));
            return Optional.ofNullable(mappings.get(label));
        }
    }

    public static ErrorCode getErrorMessage(TokenException e){

        // "CKR_PIN_LOCKED" yields LOCKED_PIN, while any other text, even with extra words, yields
        // UNKNOWN_ERROR; a null message fails the precondition.
        return ErrorCode.findByLabel(e.getMessage()).orElse(ErrorCode.UNKNOWN_ERROR);

    }
}
