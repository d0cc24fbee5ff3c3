/*
 * Loads JKS key stores from a classpath resource or a file; both routes pass the stream to one
 * loader that closes it and rethrows any failure unchecked.
 */
package com.ixlalor.certeurope.framework.client.utils;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreUtil.class);

	/**
	 * Throwing blocks instantiation, even through reflection.
	 */
	private KeyStoreUtil() {
		throw new AssertionError();
	}

	public static KeyStore buildKeyStoreFromClasspath(Class clazz, String path, String password) {
		InputStream input = clazz.getClassLoader().getResourceAsStream(path);

		// getResourceAsStream returns null for a missing resource, so the load fails here with the
		// path.
		if (null == input) {
			throw new IllegalArgumentException("Could not load resource " + path);
		}

		return buildKeyStore(input, password);
	}

	public static KeyStore buildKeyStoreFromFile(File file, String password) throws FileNotFoundException {
		return buildKeyStore(new FileInputStream(file), password);
	}

	private static KeyStore buildKeyStore(InputStream stream, String password) {
		KeyStore store = null;
		try (stream) {
			store = KeyStore.getInstance("JKS");
			store.load(stream, password.toCharArray());
		} catch (Exception e) {
			// Throwables.propagate always throws, wrapping checked exceptions in RuntimeException,
			// so a failed load never returns null.
			Throwables.propagate(e);
		}
		return store;
	}

}
