/*
 * Binds a PKCS#11 module to cards matching either of two ATR tables and resolves its per-OS driver
 * location in the same way as the other module variants. The constructor picks the IDGO800-typed
 * custom entry and wraps it in IdGo800DriverPaths, whose getters fall back to built-in defaults on
 * null. For a given slot, shouldIgnoreSlot hides any slot whose token label carries the
 * signature-PIN marker, and getToken wraps the slot's token as PKCS11TokenIDPrimeMD840.
 * searchForSignatureSlot finds the hidden companion slot again: it looks for another slot
 * reporting the same token serial as a principal slot.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.idprimemd840.PKCS11TokenIDPrimeMD840;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is meant to dialog with the PKCS#11 module of the Gemalto IDGo 800 tokens.
 */
public class PKCS11ModuleIDGo800 extends PKCS11Module {

    /**
     * ATRs accepted as the first table in isMatchingATR. It holds one 20-byte entry and one
     * 25-byte entry.
     */
    protected static final byte[][] TOKENS_ATR_MD840 = new byte[][]{new byte[]{
            (byte) 0x3B, (byte) 0x7F, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x31, (byte) 0x80,
            (byte) 0x65, (byte) 0xB0, (byte) 0x85, (byte) 0x03, (byte) 0x00, (byte) 0xEF, (byte) 0x12, (byte) 0x0F,
            (byte) 0xFE,
            (byte) 0x82, (byte) 0x90, (byte) 0x00
    }, new byte[]{
            (byte) 0x3B, (byte) 0xFF, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x81, (byte) 0x31, (byte) 0x80,
            (byte) 0x43,
            (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0, (byte) 0x85, (byte) 0x03, (byte) 0x00,
            (byte) 0xEF,
            (byte) 0x12, (byte) 0x0F, (byte) 0xFE, (byte) 0x82, (byte) 0x90, (byte) 0x00, (byte) 0x66
    }};
    /**
     * The second ATR table, consulted only when the first table does not match. It mixes 20-byte
     * and 25-byte entries, so rows here do not share one length.
     */
    protected static final byte[][] TOKENS_ATR_MD940 = new byte[][]{new byte[]{
            (byte) 0x3B, (byte) 0x7F, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x31, (byte) 0x80,
            (byte) 0x65, (byte) 0xB0, (byte) 0x85, (byte) 0x59, (byte) 0x56, (byte) 0xFB, (byte) 0x12, (byte) 0x0F,
            (byte) 0xFE,
            (byte) 0x82, (byte) 0x90, (byte) 0x00
    }, new byte[]{
            (byte) 0x3B, (byte) 0xFF, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x81, (byte) 0x31, (byte) 0xFE,
            (byte) 0x43,
            (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0, (byte) 0x85, (byte) 0x59, (byte) 0x56,
            (byte) 0xFB,
            (byte) 0x12, (byte) 0x0F, (byte) 0xFE, (byte) 0x82, (byte) 0x90, (byte) 0x00, (byte) 0x00
    }, new byte[]{
            (byte) 0x3B, (byte) 0x7F, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x31, (byte) 0x80,
            (byte) 0x65,
            (byte) 0xB0, (byte) 0x85, (byte) 0x05, (byte) 0x00, (byte) 0x39, (byte) 0x12, (byte) 0x0F, (byte) 0xFE,
            (byte) 0x82,
            (byte) 0x90, (byte) 0x00
    }, new byte[]{
            (byte) 0x3B, (byte) 0xFF, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x81, (byte) 0x31, (byte) 0xFE,
            (byte) 0x43,
            (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0, (byte) 0x85, (byte) 0x05, (byte) 0x00,
            (byte) 0x39,
            (byte) 0x12, (byte) 0x01, (byte) 0x78, (byte) 0x82, (byte) 0x90, (byte) 0x00, (byte) 0x40
    }, new byte[]{
            (byte) 0x3B, (byte) 0xFF, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x81, (byte) 0x31, (byte) 0xFE,
            (byte) 0x43,
            (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0, (byte) 0x84, (byte) 0x65, (byte) 0x66,
            (byte) 0xFB,
            (byte) 0x12, (byte) 0x01, (byte) 0x78, (byte) 0x82, (byte) 0x90, (byte) 0x00, (byte) 0x85
    }};

    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11ModuleIDGo800.class);

    // Label part identifying the slots we have to ignore
    private static final String SIGNATURE_SLOT_LABEL = "(Digital Signature PIN)";

    /**
     * Private here, unlike the public counter of the other module variant. It is incremented once
     * per constructor call and read only through getInstancesNbr.
     */
    private static long instances = 0L;

    /**
     * The custom entry is resolved before super runs. The counter rises only if the base
     * constructor returns normally.
     */
    public PKCS11ModuleIDGo800(List<CustomDriverPaths> customDriverPathsList) {
        super(new IdGo800DriverPaths(getCustomDriverPaths(customDriverPathsList)));
        instances++;
    }

    /**
     * The first entry typed IDGO800 wins, and later duplicates are ignored. With no match, a fresh
     * IDGO800 entry is built. A null list or a null element type throws.
     */
    private static CustomDriverPaths getCustomDriverPaths(List<CustomDriverPaths> customDriverPathsList) {
        return customDriverPathsList.stream().filter(cdp -> cdp.getDriverPathType().equals(CustomDriverPaths.DriverPathType.IDGO800)).findFirst()
                .orElse(new CustomDriverPaths(CustomDriverPaths.DriverPathType.IDGO800));
    }

    /**
     * The check short-circuits: TOKENS_ATR_MD940 is scanned only when no MD840 entry matched, and
     * either match returns true.
     */
    public static boolean isMatchingATR(byte[] atr) {
        LOGGER.info("Looking if ATR is matching with IdGo800...");
        return isCardSupported(atr, TOKENS_ATR_MD840) || isCardSupported(atr, TOKENS_ATR_MD940);
    }

    @Override
    public long getInstancesNbr() {
        return instances;
    }

    /**
     * Returns the modulePath field as it stands, without going through driverPaths like the other
     * path getters do.
     */
    @Override
    public String getModulePath() {
        return modulePath;
    }

    @Override
    protected Class<? extends PKCS11Module> getModuleClass() {
        return PKCS11ModuleIDGo800.class;
    }

    @Override
    protected String getModulePathLinux() {
        return driverPaths.getModulePathLinux();
    }

    @Override
    protected String getModulePathWindowsX86() {
        return driverPaths.getModulePathWindowsX86();
    }

    @Override
    protected String getModulePathWindowsX64() {
        return driverPaths.getModulePathWindowsX64();
    }

    @Override
    protected String getModulePathMacOSX() {
        return driverPaths.getModulePathMacOSX();
    }

    @Override
    protected String getModulePathMacOSXLocal() {
        return driverPaths.getModulePathMacOSXLocal();
    }

    @Override
    protected String getX86DllName() {
        return driverPaths.getX86DllName();
    }

    @Override
    protected String getX64DllName() {
        return driverPaths.getX64DllName();
    }

    /**
     * Returns true only when the slot's token label contains SIGNATURE_SLOT_LABEL. For example, a
     * label "Card (Digital Signature PIN)" is hidden, while "Card" is kept. An unknown slot, an
     * empty slot, or a TokenException all give false, so a read error leaves the slot visible.
     */
    @Override
    public boolean shouldIgnoreSlot(long slotId) {
        Slot slot = getSlot(slotId);
        if (slot != null) {
            try {
                // The empty-slot test comes before getTokenInfo so that a slot with no token is
                // treated as not ignored. getToken is then called a second time on the next line.
                if (slot.getToken() == null) {
                    return false;
                }
                final TokenInfo tokenInfo = slot.getToken().getTokenInfo();
                if (tokenInfo.getLabel().contains(SIGNATURE_SLOT_LABEL)) {
                    LOGGER.debug("Ignore that stuff: " + tokenInfo.getLabel());
                    return true;
                }
            } catch (TokenException e) {
                // The error is printed and the method falls through to the final false.
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public PKCS11Token getToken(long slotId) throws TokenException {
        // Builds a new token wrapper on each call around findTokenFromSlot's result; a
        // TokenException from that lookup reaches the caller.
        return new PKCS11TokenIDPrimeMD840(findTokenFromSlot(slotId), this);
    }

    /**
     * Searches for the signature slot, based on binding it to the distinct slot it is (that means the slot we do not want to find) and the token serial
     *
     * @param principalSlot       Principal slot which does not contain the Signature Slot we want to find
     * @param principalTokenSerial Token serial of the smart card
     * @return Signature slot
     * @throws TokenException
     */
    public Optional<Slot> searchForSignatureSlot(long principalSlot, String principalTokenSerial) throws TokenException {

        // A negative slot id or a null serial raises IllegalArgumentException before any slot is
        // read.
        Preconditions.checkArgument(principalSlot >= 0L);
        Preconditions.checkArgument(Objects.nonNull(principalTokenSerial));
        // Scans getSlots in order and returns the first match, or an empty Optional. For example,
        // with principal slot 0 and serial S, where slots 0 and 1 both report S, slot 0 is skipped
        // by its id and slot 1 is returned.
        return Stream.of(getSlots())
                .filter(s -> {
                    try {
                        final String tokenSerial = s.getToken().getTokenInfo().getSerialNumber();

                        // The id test excludes the principal slot itself, and the serial test
                        // excludes slots holding a different card.
                        if (s.getSlotID() == principalSlot || !tokenSerial.equals(principalTokenSerial)) {
                            return false;
                        } else {
                            LOGGER.debug("Found a signature slot for smartcard " + principalTokenSerial);
                            return true;
                        }
                    } catch (TokenException e) {
                        // A slot whose token cannot be read is logged and skipped, and the stream
                        // moves on to the next slot instead of aborting the search.
                        LOGGER.error("Error while getting signature slot", e);
                    }
                    return false;
                }).findFirst();
    }

    /**
     * Same override-or-default rule as the other variant: each getter returns the stored value
     * when non-null. Both Windows defaults point at the same System32 directory, with the dll name
     * kept separately.
     */
    public static class IdGo800DriverPaths implements DriverPaths {

        private static final String DEFAULT_MODULE_PATH_LINUX = "/usr/lib/pkcs11/libidprimepkcs11.so";
        private static final String DEFAULT_MODULE_PATH_WINDOWS_I586 = "C:\\Windows\\System32\\{0}";
        private static final String DEFAULT_MODULE_PATH_WINDOWS_X64 = "C:\\Windows\\System32\\{0}";
        private static final String DEFAULT_MODULE_PATH_MAC_OS_X = "/usr/lib/pkcs11/libeTPkcs11.dylib";
        private static final String DEFAULT_MODULE_PATH_MAC_OS_X_LOCAL = "/usr/local/lib/pkcs11/libeTPkcs11.dylib";
        private static final String DEFAULT_I586_DLL_NAME = "eTPKCS11.dll";
        private static final String DEFAULT_X64_DLL_NAME = "eTPKCS11.dll";

        private String modulePathLinux;
        private String modulePathWindowsI586;
        private String modulePathWindowsX64;
        private String modulePathMacOSX;
        private String modulePathMacOSXLocal;
        private String i586DllName;
        private String x64DllName;

        public IdGo800DriverPaths() {
        }

        /**
         * Copies each override once through the source's getters, mapping the x86 getter onto the
         * i586 field. A null copied here selects the matching default later.
         */
        public IdGo800DriverPaths(DriverPaths overridingDriverPaths) {
            this.modulePathLinux = overridingDriverPaths.getModulePathLinux();
            this.modulePathWindowsI586 = overridingDriverPaths.getModulePathWindowsX86();
            this.modulePathWindowsX64 = overridingDriverPaths.getModulePathWindowsX64();
            this.modulePathMacOSX = overridingDriverPaths.getModulePathMacOSX();
            this.modulePathMacOSXLocal = overridingDriverPaths.getModulePathMacOSXLocal();
            this.i586DllName = overridingDriverPaths.getX86DllName();
            this.x64DllName = overridingDriverPaths.getX64DllName();
        }

        @Override
        public String getModulePathLinux() {
            return Objects.nonNull(modulePathLinux) ? modulePathLinux : DEFAULT_MODULE_PATH_LINUX;
        }

        @Override
        public String getModulePathWindowsX86() {
            return Objects.nonNull(modulePathWindowsI586) ? modulePathWindowsI586 : DEFAULT_MODULE_PATH_WINDOWS_I586;
        }

        @Override
        public String getModulePathWindowsX64() {
            return Objects.nonNull(modulePathWindowsX64) ? modulePathWindowsX64 : DEFAULT_MODULE_PATH_WINDOWS_X64;
        }

        @Override
        public String getModulePathMacOSX() {
            return Objects.nonNull(modulePathMacOSX) ? modulePathMacOSX : DEFAULT_MODULE_PATH_MAC_OS_X;
        }

        @Override
        public String getModulePathMacOSXLocal() {
            return Objects.nonNull(modulePathMacOSXLocal) ? modulePathMacOSXLocal : DEFAULT_MODULE_PATH_MAC_OS_X_LOCAL;
        }

        @Override
        public String getX86DllName() {
            return Objects.nonNull(i586DllName) ? i586DllName : DEFAULT_I586_DLL_NAME;
        }

        @Override
        public String getX64DllName() {
            return Objects.nonNull(x64DllName) ? x64DllName : DEFAULT_X64_DLL_NAME;
        }
    }
}
