/*
 * Looks up localized strings by full key or by prefix plus key, and exposes the bundle.
 */
package com.ixlalor.certeurope.framework.client.i18n;

import java.util.ResourceBundle;

public interface ITranslationService {

	public String translate(I18nPrefix prefix, I18nKeys key);

	public String translate(I18nPrefix prefix, String key);

	public String translate(String key);

	public ResourceBundle getBundle();
}
