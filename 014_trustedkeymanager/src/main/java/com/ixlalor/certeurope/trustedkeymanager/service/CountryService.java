/*
 * Contract for fetching Country objects in a map keyed by string.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.trustedkeymanager.common.Country;

import java.util.Map;

public interface CountryService {

	public Map<String, Country> getCountries();
}
