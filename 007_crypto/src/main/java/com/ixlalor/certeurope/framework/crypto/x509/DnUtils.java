/*
 * Reads a single named field from a distinguished-name string such as "CN=a,O=b" or "CN=a/O=b". It
 * first picks the main separator, then splits the string into a name-to-value map from which the
 * field is read. Values are trimmed and an empty value counts as absent.
 */
package com.ixlalor.certeurope.framework.crypto.x509;

import com.google.common.base.Optional;
import com.ixlalor.certeurope.framework.commons.utils.StaticUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A valid Dn is for example : OU=test unit,OU=Organization,C=FR,ST=PARIS_REGION,CN=test user
 */
@Service
public class DnUtils {
    private static final List<Character> DN_POSSIBLE_MAIN_SEPARATORS = StaticUtils.buildList(',', '/');
    private static final char DN_SUB_SEPARATOR = '=';

    public Optional<String> readField(String dn, String fieldName) {
        Map<String, String> map = split(dn);
        String val = map.get(fieldName);
        if (val != null) {
            val = val.trim();
            if (!val.isEmpty()) {
                return Optional.of(val);
            }
        }
        return Optional.absent();
    }

    private Map<String, String> split(String dn) {
        return splitDn(dn, findSeparator(dn, DN_POSSIBLE_MAIN_SEPARATORS), DN_SUB_SEPARATOR);
    }

    /**
     * Ties keep the earlier candidate because the comparison is strict. "CN=a,O=b/c" has one ','
     * and one '/', so ',' wins. A DN containing neither character throws.
     */
    private char findSeparator(String dn, List<Character> possibleSeparators) {
        Character separatorFound = null;
        int maxOccurrencesFound = 0;

        for (char c : possibleSeparators) {
            int occurrences = StringUtils.countOccurrencesOf(dn, String.valueOf(c));
            if (occurrences > maxOccurrencesFound) {
                separatorFound = c;
                maxOccurrencesFound = occurrences;
            }
        }

        if (separatorFound == null) {
            throw new RuntimeException("Not one of the possibles separators was found in the dn : " + dn);
        }

        return separatorFound;
    }

    private Map<String, String> splitDn(String dn, char mainSeparator, char subSeparator) {
        Map<String, String> res = new HashMap<>();

        StringTokenizer st = new StringTokenizer(dn, Character.toString(mainSeparator));

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            // Spring's split cuts only at the first '=' and returns null when there is none. So
            // "CN=a=b" maps CN to "a=b", and a token without '=' is skipped.
            String array[] = StringUtils.split(token, Character.toString(subSeparator));

            if (array == null)
                continue;

            // Keys are not trimmed, so a field written after ", " is stored with its leading
            // space. When a name repeats, the later value replaces the earlier one: in the class
            // example, OU ends up as "Organization".
            res.put(array[0], array[1]);
        }

        return res;
    }
}
