/*
 * Reads a country table from a CSV resource once, after the bean is built, and then serves it as a
 * map from each row's first column to a Country built from its first two columns. A
 * locale-specific file is looked up first, and the generic file is the fallback.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.trustedkeymanager.common.Country;
import com.ixlalor.certeurope.trustedkeymanager.service.CountryService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(StdCountryService.STD_COUNTRY_SERVICE)
public class StdCountryService implements CountryService {

    public static final String STD_COUNTRY_SERVICE = "StdCountryService";

    private static final Logger LOGGER = LoggerFactory.getLogger(StdCountryService.class);

    private Map<String, Country> countriesMap;

    @PostConstruct
    public void loadCountries() {
        // The default locale's toString forms the suffix, so a default of fr_FR looks for
        // /i18n/country_fr_FR.csv.
        InputStream csvFile = getClass().getResourceAsStream("/i18n/country_" + Locale.getDefault() + ".csv");
        if (null == csvFile) {
            csvFile = getClass().getResourceAsStream("/i18n/country.csv");
        }
        countriesMap = new TreeMap<>();
        try (final CSVParser csvParser = CSVFormat.DEFAULT.parse(new InputStreamReader(csvFile, "UTF-8"))) {
            for (final CSVRecord record : csvParser) {
                // The TreeMap keeps codes in sorted order, and a code repeated in the CSV keeps
                // the last row read.
                countriesMap.put(record.get(0), new Country(record.get(0), record.get(1)));
            }
        } catch (final IOException e) {
            LOGGER.error("error while trying to read country.csv");
            // propagate rethrows the IOException wrapped in an unchecked exception, so the failure
            // escapes loadCountries and bean initialisation fails.
            Throwables.propagate(e);
        }

    }

    @Override
    public Map<String, Country> getCountries() {
        return this.countriesMap;
    }
}
