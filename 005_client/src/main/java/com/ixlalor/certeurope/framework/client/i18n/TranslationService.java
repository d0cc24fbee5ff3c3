/*
 * Spring component that loads the "i18n/Application" resource bundle for the default locale once
 * after construction, then resolves keys against it. The prefixed lookups build the key as prefix
 * value, a dot, then the key. For example, TOKEN_REQUEST with "title" looks up
 * "token.request.title".
 */
package com.ixlalor.certeurope.framework.client.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class TranslationService implements ITranslationService {

	private ResourceBundle bundle;

	@PostConstruct
	public void initialize() {
		// The locale is read once, so changing the default locale later does not reload the
		// bundle.
		this.bundle = ResourceBundle.getBundle("i18n/Application", Locale.getDefault());
	}

	@Override
	public ResourceBundle getBundle() {
		return this.bundle;
	}

	@Override
	public String translate(final I18nPrefix prefix, final I18nKeys value) {
		return this.bundle.getString(prefix.getValue() + "." + value.getValue());
	}

	@Override
	public String translate(final I18nPrefix prefix, final String value) {
		return this.bundle.getString(prefix.getValue() + "." + value);
	}

	@Override
	public String translate(final String value) {
		// ResourceBundle.getString throws MissingResourceException for an unknown key instead of
		// returning null.
		return this.bundle.getString(value);
	}

}
