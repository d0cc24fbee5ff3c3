/*
 * Holds a set of extended key usage purposes and a list of key usages, assembled through the
 * nested Builder. The builder gathers both values, and build() hands them to the private
 * constructor, which freezes the key usage list.
 */
package com.ixlalor.certeurope.framework.client.utils;

import com.google.common.collect.ImmutableList;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil.KeyUsage;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CertificateFilter {

	private final ExtendedKeyUsage extendedKeyUsage;
	private final List<KeyUsage> keyUsages;

	private CertificateFilter(Builder builder) {
		this.extendedKeyUsage = builder.getExtendedKeyUsage();
		// Copying freezes the list against later builder changes, whereas the ExtendedKeyUsage
		// reference is shared with the builder.
		this.keyUsages = ImmutableList.copyOf(builder.getKeyUsages());
	}

	public ExtendedKeyUsage getExtendedKeyUsage() {
		return extendedKeyUsage;
	}

	public List<KeyUsage> getKeyUsages() {
		return keyUsages;
	}

	public static class Builder {

		private ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage();
		private List<KeyUsage> keyUsages = new ArrayList<KeyUsage>();

		public ExtendedKeyUsage getExtendedKeyUsage() {
			return extendedKeyUsage;
		}

		public List<KeyUsage> getKeyUsages() {
			return keyUsages;
		}

		public CertificateFilter build() {
			return new CertificateFilter(this);
		}

		public Builder extendedKeyUsages(List<ObjectID> usages) {
			if (Objects.nonNull(usages)) {
				// Each call adds purposes to the same object, so repeated calls accumulate; a null
				// list changes nothing.
				usages.stream().forEach(u -> extendedKeyUsage.addKeyPurposeID(u));
			}

			return this;
		}

		public Builder keyUsages(List<KeyUsage> usages) {
			if (Objects.nonNull(usages)) {
				// Unlike extendedKeyUsages, this replaces the list instead of appending; null
				// keeps the previous list.
				keyUsages = usages;
			}

			return this;
		}

	}

}
