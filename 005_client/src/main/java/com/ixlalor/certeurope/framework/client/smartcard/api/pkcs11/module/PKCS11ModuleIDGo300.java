/*
 * Binds a PKCS#11 module to one card family, with control passing through four steps. First, the
 * static isMatchingATR decides whether a card's ATR belongs to this module. Second, the
 * constructor picks the IDGO300-typed entry from the caller's custom driver paths, wraps it in
 * IdGo300DriverPaths, and hands that to the base class. Third, the per-OS path getters read from
 * it: each path or dll name is the custom value when non-null, else a built-in default. Finally,
 * every slot is kept, and its token is wrapped as PKCS11TokenIASECC.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc.PKCS11TokenIASECC;

import iaik.pkcs.pkcs11.TokenException;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is meant to dialog with the PKCS#11 module of the Gemalto IDGo300 tokens.
 */
public class PKCS11ModuleIDGo300 extends PKCS11Module {

    /**
     * Known ATRs for this module: two 20-byte entries that differ only at indexes 10 and 11.
     * isMatchingATR hands the whole table to isCardSupported, so adding a row here widens what is
     * accepted.
     */
    protected static final byte[][] TOKENS_ATR_IAS = new byte[][]{
            new byte[]
                    {
                            (byte) 0x3B, (byte) 0x7F, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x31,
                            (byte) 0xB8,
                            (byte) 0x64, (byte) 0x40, (byte) 0x70, (byte) 0x14, (byte) 0x10, (byte) 0x73, (byte) 0x94,
                            (byte) 0x01,
                            (byte) 0x80, (byte) 0x82, (byte) 0x90, (byte) 0x00
                    },
            new byte[]
                    {
                            (byte) 0x3B, (byte) 0x7F, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x31,
                            (byte) 0xB8,
                            (byte) 0x64, (byte) 0x40, (byte) 0xF3, (byte) 0x85, (byte) 0x10, (byte) 0x73, (byte) 0x94,
                            (byte) 0x01,
                            (byte) 0x80, (byte) 0x82, (byte) 0x90, (byte) 0x00
                    }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11ModuleIDGo300.class);

    /**
     * A static counter shared by every instance of this class, incremented once per constructor
     * call and not decremented anywhere in this class. getInstancesNbr reports it.
     */
    public static long instances = 0L;

    /**
     * The custom entry is resolved before super runs, so the base class receives the final
     * DriverPaths. The counter is bumped only after super returns, so a base constructor that
     * throws leaves it unchanged.
     */
    public PKCS11ModuleIDGo300(List<CustomDriverPaths> customDriverPathsList) {
        super(new IdGo300DriverPaths(getCustomDriverPaths(customDriverPathsList)));
        instances++;
    }

    /**
     * Returns the first entry typed IDGO300, so later duplicates are ignored. With no match, a
     * fresh IDGO300 entry is built, and its getters then decide which defaults get overridden. A
     * null list, or an element with a null type, throws here.
     */
    private static CustomDriverPaths getCustomDriverPaths(List<CustomDriverPaths> customDriverPathsList) {
        return customDriverPathsList.stream().filter(cdp -> cdp.getDriverPathType().equals(CustomDriverPaths.DriverPathType.IDGO300)).findFirst()
                .orElse(new CustomDriverPaths(CustomDriverPaths.DriverPathType.IDGO300));
    }

    /**
     * Only TOKENS_ATR_IAS is consulted; the log line is written on every call, whether or not the
     * ATR matches.
     */
    public static boolean isMatchingATR(byte[] atr) {
        LOGGER.info("Looking if ATR is matching with IdGo300...");
        return isCardSupported(atr, TOKENS_ATR_IAS);
    }

    @Override
    public long getInstancesNbr() {
        return instances;
    }

    @Override
    protected Class<? extends PKCS11Module> getModuleClass() {
        return PKCS11ModuleIDGo300.class;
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
     * No slot is ever filtered out for this module, whatever token or label it carries.
     */
    @Override
    public boolean shouldIgnoreSlot(long slotId) {
        return false;
    }

    /**
     * Builds a new wrapper on each call around what findTokenFromSlot returns for the slot; a
     * TokenException from that lookup reaches the caller unchanged.
     */
    @Override
    public PKCS11Token getToken(long slotId) throws TokenException {
        return new PKCS11TokenIASECC(findTokenFromSlot(slotId), this);
    }

    /**
     * Holds optional overrides, one per platform path and dll name. With the no-arg constructor
     * all fields stay null, so every getter yields its constant default.
     */
    public static class IdGo300DriverPaths implements DriverPaths {
        private static final String DEFAULT_MODULE_PATH_LINUX = "/usr/lib/pkcs11/libgclib.so";
        /**
         * The Windows defaults carry a {0} placeholder, while the dll names are kept in separate
         * fields.
         */
        private static final String DEFAULT_MODULE_PATH_WINDOWS_I586 = "C:\\Program Files (x86)\\Gemalto\\Classic Client\\BIN\\{0}";
        private static final String DEFAULT_MODULE_PATH_WINDOWS_X64 = "C:\\Program Files\\Gemalto\\Classic Client\\BIN\\{0}";
        private static final String DEFAULT_MODULE_PATH_MAC_OS_X = "/usr/lib/ClassicClient/libgclib.dylib";
        private static final String DEFAULT_MODULE_PATH_MAC_OS_X_LOCAL = "/usr/local/lib/ClassicClient/libgclib.dylib";
        private static final String DEFAULT_I586_DLL_NAME = "gclib.dll";
        private static final String DEFAULT_X64_DLL_NAME = "gclib.dll";

        private String modulePathLinux;
        private String modulePathWindowsI586;
        private String modulePathWindowsX64;
        private String modulePathMacOSX;
        private String modulePathMacOSXLocal;
        private String i586DllName;
        private String x64DllName;

        public IdGo300DriverPaths() {
        }

        /**
         * Copies each value once through the source's getters, so later changes to the source are
         * not seen. The x86 getter feeds the i586 field, and a null copied here means the default
         * is used.
         */
        public IdGo300DriverPaths(DriverPaths driverPaths) {
            this.modulePathLinux = driverPaths.getModulePathLinux();
            this.modulePathWindowsI586 = driverPaths.getModulePathWindowsX86();
            this.modulePathWindowsX64 = driverPaths.getModulePathWindowsX64();
            this.modulePathMacOSX = driverPaths.getModulePathMacOSX();
            this.modulePathMacOSXLocal = driverPaths.getModulePathMacOSXLocal();
            this.i586DllName = driverPaths.getX86DllName();
            this.x64DllName = driverPaths.getX64DllName();
        }

        @Override
        public String getModulePathLinux() {
            // Same null-fallback rule as every getter here. For example, an override of null for
            // Linux yields /usr/lib/pkcs11/libgclib.so.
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
