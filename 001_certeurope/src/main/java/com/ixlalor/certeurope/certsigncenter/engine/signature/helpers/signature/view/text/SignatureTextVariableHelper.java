/*
 * Resolves placeholders in a signature text template against the signer certificate and the
 * current time. buildSignatureText applies three passes in a fixed order: subject DN, signer
 * common name, then signing time. Each pass works on the output of the previous one. The time pass
 * first looks for a bracketed form that carries its own date pattern, or a pattern with a time
 * zone and locale, and then replaces any remaining bare time variable with the default format.
 * Every call formats the time at that moment, so two placeholders in one text can differ by the
 * time between the two formatting calls.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.text;

import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureTextVariableException;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.springframework.util.StringUtils;

public class SignatureTextVariableHelper {

    /**
     * Defaults used whenever a template gives a blank format or locale.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private static final String DEFAULT_LOCALE_LANGUAGE = "fr";

    public static final String VARIABLE_SIGNER_DN = "$signer_dn";
    public static final String VARIABLE_SIGNER_NAME = "$signer_name";
    public static final String VARIABLE_SIGNING_TIME = "$signing_time";

    /**
     * A blank or null argument falls back to the default; a new SimpleDateFormat is built on each
     * call, so no formatter is shared between threads.
     */
    private static SimpleDateFormat getSimpleDateFormat(String dateFormat, String localeLanguage) {

        String dateFormatToApply = DEFAULT_DATE_FORMAT;
        String localeLanguageToApply = DEFAULT_LOCALE_LANGUAGE;

        if (StringUtils.hasText(dateFormat)) {
            dateFormatToApply = dateFormat;
        }

        if (StringUtils.hasText(localeLanguage)) {
            localeLanguageToApply = localeLanguage;
        }

        return new SimpleDateFormat(dateFormatToApply, Locale.forLanguageTag(localeLanguageToApply));
    }

    private static String getSigningTime(String dateFormat, String timeZone, String localeLanguage) {
        SimpleDateFormat simpleDateFormat = getSimpleDateFormat(dateFormat, localeLanguage);

        // With no zone given, the formatter keeps the JVM default time zone.
        if (StringUtils.hasText(timeZone)) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        return simpleDateFormat
                .format(getDate());
    }

    private static String getSigningTime(String patternToApplyForDateFormat) {
        return getSimpleDateFormat(patternToApplyForDateFormat, null)
                .format(getDate());
    }

    private static String getSigningTime() {
        return getSimpleDateFormat(null, null)
                .format(getDate());
    }

    private static Date getDate() {
        return Date.from(Instant.now());
    }

    private static String getSignerDN(X509Certificate signerCertificate) {
        return signerCertificate.getSubjectX500Principal().toString();
    }

    private static String getSignerName(Optional<X509Certificate> signerCertificate) {
        try {
            // An empty Optional throws IllegalArgumentException even when the text has no name
            // variable, because this runs before any replacement. If the subject has no CN, null
            // is returned, and Spring's StringUtils.replace then leaves "$signer_name" in the text
            // unchanged.
            LdapName subjectX500Name = new LdapName(
                    signerCertificate
                            .orElseThrow(IllegalArgumentException::new)
                            .getSubjectX500Principal()
                            .getName()
            );

            // the most specific CN, as X500Name.getCommonName() gave
            return subjectX500Name.getRdns().stream().filter(rdn -> "CN".equalsIgnoreCase(rdn.getType()))
                    .map(rdn -> rdn.getValue().toString()).reduce((first, last) -> last).orElse(null);
        } catch (InvalidNameException e) {
            throw new SignatureTextVariableException(e);
        }
    }

    /**
     * An empty text Optional throws IllegalArgumentException. The passes run in sequence, so text
     * inserted by an earlier pass is scanned by later ones.
     */
    public static String buildSignatureText(Optional<String> signatureText, Optional<X509Certificate> signerCertificate) {
        String signatureTextResult = signatureText.orElseThrow(IllegalArgumentException::new);

        signatureTextResult = processSignerDNVariable(signatureTextResult, signerCertificate);

        signatureTextResult = processSignerNameVariable(signatureTextResult, signerCertificate);

        signatureTextResult = processSigningTimeVariable(signatureTextResult);

        return signatureTextResult;
    }

    /**
     * Returns the input unchanged when no time variable is present.
     */
    public static String processSigningTimeVariable(String signatureText) {
        Optional<String> signatureTextVariableSigningTime = getSignatureTextFromStrategy(signatureText);

        if (signatureTextVariableSigningTime.isPresent()) {
            return signatureTextVariableSigningTime.get();
        }

        return signatureText;
    }

    public static String processSignerNameVariable(String signatureText, Optional<X509Certificate> signerCertificate) {
        return StringUtils.replace(
                signatureText,
                VARIABLE_SIGNER_NAME,
                getSignerName(signerCertificate)
        );
    }

    public static String processSignerDNVariable(String signatureText, Optional<X509Certificate> signerCertificate) {
        return StringUtils.replace(
                signatureText,
                VARIABLE_SIGNER_DN,
                getSignerDN(signerCertificate.get())
        );
    }

    /**
     * The contains check also matches the bracketed form, since it begins with the same token.
     */
    private static Optional<String> getSignatureTextFromStrategy(String signatureText) {
        if (!signatureText.contains(VARIABLE_SIGNING_TIME)) {
            return Optional.empty();
        }

        Optional<String> signatureTextVariableSigningTime = applyComplexStrategy(signatureText);

        if (signatureTextVariableSigningTime.isPresent()) {
            // After the bracketed forms are resolved, any bare "$signing_time" left in the text
            // still gets the default format.
            return applySimpleStrategy(signatureTextVariableSigningTime.get());
        }

        // Also reached when a three-part pattern is malformed, for example "$signing_time[a;b;]".
        // Its trailing empty part is dropped by split, so only two parts remain, and the bare
        // token is replaced, leaving "[a;b;]" after the date.
        return applySimpleStrategy(signatureText);
    }

    private static Optional<String> applySimpleStrategy(String signatureText) {
        return Optional.of(StringUtils.replace(
                signatureText,
                VARIABLE_SIGNING_TIME,
                getSigningTime()
        ));
    }

    private static Optional<String> applyComplexStrategy(String signatureText) {
        // The bracket content must be non-blank and free of whitespace, so "$signing_time[dd MM]"
        // does not match and falls through to the simple strategy.
        Matcher matcher = Pattern.compile("\\$signing_time\\[(\\S{1,})\\]").matcher(signatureText);

        if (!matcher.find()) {
            return Optional.empty();
        }
        String pattern = matcher.group(1);

        // Only the first match decides the strategy. Exactly two semicolons means
        // format;zone;locale, for example "HH:mm;UTC;en".
        if (StringUtils.countOccurrencesOf(pattern, ";") == 2) {
            return applyCompleteStrategy(matcher, pattern);
        }

        return applyWithPatternStrategy(matcher, pattern);
    }

    /**
     * Each match is formatted with its own bracket content as the date pattern.
     */
    private static Optional<String> applyWithPatternStrategy(Matcher matcher, String pattern) {
        return Optional.of(
                matcher.replaceAll(match -> getSigningTime(match.group(1)))
        );
    }

    private static Optional<String> applyCompleteStrategy(Matcher matcher, String pattern) {
        // Empty middle parts survive the split: "dd;;en" gives three parts with a blank zone,
        // which keeps the JVM default zone.
        String patterns[] = pattern.trim().split(";");
        if (patterns.length != 3) {
            return Optional.empty();
        }
        // One formatted value, built from the first match's parts, replaces every bracketed match
        // in the text.
        return Optional.of(matcher.replaceAll(
                getSigningTime(patterns[0], patterns[1], patterns[2])));
    }
}
