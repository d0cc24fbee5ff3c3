package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class PKCS11Message {

	public static enum ErrorCode {
		WRONG_PIN("CKR_PIN_INCORRECT"),
		LOCKED_PIN("CKR_PIN_LOCKED"),
		INVALID_PIN("CKR_PIN_INVALID"),
		PIN_LEN_RANGE("CKR_PIN_LEN_RANGE"),
		UNKNOWN_ERROR;

		public static final Map<String, ErrorCode> mappings = ImmutableMap.copyOf(
			Arrays
				.stream(values())
				.filter(c -> Objects.nonNull(c.getLabel()))
				.collect(Collectors.toMap(c -> c.getLabel(), c -> c))
		);

		private String label;

		private ErrorCode() {
		}

		private ErrorCode(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Find the {@link ErrorCode} associated to the given label
		 *
		 * @param label the PKCS#11 error label
		 * @return the related {@link ErrorCode}
		 */
		public static Optional<ErrorCode> findByLabel(String label) {
			Preconditions.checkArgument(Objects.nonNull(label));

			return Optional.ofNullable(mappings.get(label));
		}
	}

	/**
	 * Return the corresponding {@link ErrorCode} related to the TokenException that has been thrown
	 *
	 * @param e the PKCS#11 related token exception
	 * @return the matching {@link ErrorCode}, or UNKNOWN_ERROR if none matches
	 */
	public static ErrorCode getErrorMessage(TokenException e) {
		return ErrorCode.findByLabel(e.getMessage()).orElse(ErrorCode.UNKNOWN_ERROR);
	}

}
