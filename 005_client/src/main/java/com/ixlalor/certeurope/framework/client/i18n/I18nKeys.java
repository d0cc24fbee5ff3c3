/*
 * A translation key part that supplies its own text through getValue.
 */
package com.ixlalor.certeurope.framework.client.i18n;

public interface I18nKeys {

	public String getValue();

}
