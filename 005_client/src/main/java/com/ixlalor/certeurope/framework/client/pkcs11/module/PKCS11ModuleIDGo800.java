/*
 * Spring component that finds the IDGo 800 native PKCS#11 library at startup, loads it through
 * IAIK and applies slot rules for that token. init runs after injection and picks a path from the
 * configured property, or else from the OS name and architecture. It loads the module only if that
 * path is an existing file and records the outcome in the initialized flag. pkcs11Module stays
 * unset otherwise, so isInitialized should be true before the inherited slot methods are used.
 * Tokens are wrapped as PKCS11TokenIDPrimeMD840, and a slot whose label carries the signature
 * marker can be skipped or located by serial number.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.module;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.pkcs11.token.idprimemd840.PKCS11TokenIDPrimeMD840;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class PKCS11ModuleIDGo800 extends PKCS11Module {

    private final static Logger LOGGER = LoggerFactory.getLogger(PKCS11ModuleIDGo800.class);

    private static final String OS_NAME_WINDOWS = "Windows";
    private static final String OS_NAME_LINUX = "Linux";
    private static final String OS_NAME_MAC = "Mac OS X";

    private static final String OS_ARCH_X64 = "64";

    private static final String MODULE_PATH_LINUX = "/usr/lib/pkcs11/libidprimepkcs11.so";

    private static final String MODULE_PATH_WINDOWS_I586 = "C:\\Program Files\\Gemalto\\IDGo 800 PKCS#11\\{0}";
    private static final String MODULE_PATH_WINDOWS_X64 = "C:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS#11\\{0}";
    private static final String I586_DLL_NAME = "IDPrimePKCS11.dll";
    private static final String X64_DLL_NAME = "IDPrimePKCS1164.dll";

    private static final String MODULE_PATH_MAC_OS_X = "/usr/lib/pkcs11/libidprimepkcs11.dylib";
    private static final String MODULE_PATH_MAC_OS_X_LOCAL = "/usr/local/lib/pkcs11/libidprimepkcs11.dylib";

    /**
     * Label fragment that shouldIgnoreSlot treats as a slot to skip.
     */
    private static final String SIGNATURE_SLOT_LABEL = "(Digital Signature PIN)";

    private String modulePath = null;

    /**
     * Optional override from configuration, null by default; hasText treats an empty or blank
     * value as absent.
     */
    @Value("${pkcs11.module.path:#{null}}")
    String customModulePath;

    private boolean initialized = false;

    @PostConstruct
    public void init() throws TokenException {
        LOGGER.debug("Initializing PKCS#11 module...");
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        LOGGER.debug("arch: " + arch);
        File f = null;
        // The configured path takes precedence over every OS rule, and the shared existence check
        // below still applies to it.
        if (StringUtils.hasText(customModulePath)) {
            modulePath = customModulePath;
            LOGGER.debug("Found module path in the properties file: " + modulePath);
        } else if (os.equals(OS_NAME_LINUX)) {
            modulePath = MODULE_PATH_LINUX;
        } else if (os.contains(OS_NAME_WINDOWS)) {
            // Any arch containing "64", such as amd64, selects the 64-bit DLL name; otherwise the
            // 32-bit DLL is tried under Program Files first, then under Program Files (x86).
            if (arch.contains(OS_ARCH_X64)) {
                modulePath = MessageFormat.format(MODULE_PATH_WINDOWS_X64, X64_DLL_NAME);
            } else {
                modulePath = MessageFormat.format(MODULE_PATH_WINDOWS_I586, I586_DLL_NAME);
                f = new File(modulePath);
                if (!f.exists()) {
                    // Search in x86
                    modulePath = MessageFormat.format(MODULE_PATH_WINDOWS_X64, I586_DLL_NAME);
                }
            }
        } else if (os.contains(OS_NAME_MAC)) {
            modulePath = MODULE_PATH_MAC_OS_X;
            f = new File(modulePath);
            if (!f.exists()) {
                modulePath = MODULE_PATH_MAC_OS_X_LOCAL; // Search in local folder
            }
        } else {
            // On an unsupported OS modulePath stays null, so the check below fails and logs a null
            // path.
            LOGGER.debug("Unsupported OS: " + os);
            initialized = false;
        }
        // Only a path that exists and is not a directory gets loaded; every other case leaves
        // pkcs11Module unassigned and initialized false.
        f = modulePath != null ? new File(modulePath) : null;
        if (f != null && f.exists() && !f.isDirectory()) {
            LOGGER.debug("PKCS#11 library path [" + modulePath + "] ...");
            Properties properties = new Properties();
            properties.put("PKCS11_NATIVE_MODULE", modulePath);
            this.pkcs11Module = IAIKPkcs11.getModule(properties);
            LOGGER.debug("PKCS#11 module initialized!");
            initialized = true;
        } else {
            LOGGER.error("PKCS11 module not found using path: " + modulePath);
            initialized = false;
        }
    }

    @Override
    public String getModulePath() {
        return modulePath;
    }

    /**
     * @TODO Specific code applying to Gemalto IDGo
     */
    @Override
    public boolean shouldIgnoreSlot(long slotID) {
        // Returns true only when the slot is listed, holds a token and has a label containing the
        // signature marker; a missing slot, a null token or a TokenException all give false.
        Slot slot = getSlot(slotID);
        if (slot != null) {
            try {
                if (slot.getToken() == null) {
                    return false;
                }
                TokenInfo tokenInfo = slot.getToken().getTokenInfo();

                if (tokenInfo.getLabel().contains(SIGNATURE_SLOT_LABEL)) {
                    LOGGER.debug("Ignore that stuff: " + tokenInfo.getLabel());
                    return true;
                } else {
                    return false;
                }

            } catch (TokenException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public PKCS11Token getToken(long slot) throws TokenException {
        // Scans every slot that holds a token for the id; if none matches, or its token is
        // reported absent, the wrapper is built with a null token rather than failing.
        final Slot[] slots = getSlots();
        Token token = null;
        for (Slot s: slots) {
            if (s.getSlotID() == slot) {
                if (s.getSlotInfo().isTokenPresent()) {
                    token = s.getToken();
                }
            }
        }
        return new PKCS11TokenIDPrimeMD840(token, this);
    }

    /**
     * Searches for another slot holding the token with the given serial number.
     */
    public Optional<Slot> searchForSignatureSlot(final long principalSlot, final String principalTokenSerial) throws TokenException {
        // Rejects a negative principal slot and a null serial. Example: slots 0 and 3 both report
        // serial "ABC"; with principal 0, slot 0 is filtered out and slot 3 is returned; with no
        // other match the result is empty.
        Preconditions.checkArgument(principalSlot >= 0);
        Preconditions.checkArgument(Objects.nonNull(principalTokenSerial));
        return Stream.of(getSlots()).filter(s -> {
            try {
                // The serial is read before the id test, so the principal slot's token is queried
                // too; a TokenException on any slot is logged and drops only that slot.
                final String tokenSerial = s.getToken().getTokenInfo().getSerialNumber();
                if (s.getSlotID() == principalSlot) {
                    return false;
                }
                if (tokenSerial.equals(principalTokenSerial)) {
                    LOGGER.debug("Found a signature slot for token " + principalTokenSerial);
                    return true;
                }
            } catch (TokenException e) {
                LOGGER.error("Error while getting signature slot", e);
            }
            return false;
        }).findFirst();
    }

    /**
     * Reflects the last init outcome: true only after the library file was found and loaded.
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

}
