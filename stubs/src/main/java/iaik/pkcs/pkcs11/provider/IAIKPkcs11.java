// Stand-in for IAIK's commercial PKCS#11 JCA provider iaik.pkcs.pkcs11.provider.IAIKPkcs11 (not served): a
// java.security.Provider for one slot of one PKCS#11 library, configured by the Properties PKCS11_NATIVE_MODULE and
// SLOT_ID. It hands on to the JDK's SunPKCS11 configured for that library and slot: it offers that provider's
// services as its own (so Signature.getInstance without a provider name finds them once this provider is
// registered), and its TokenManager's KeyStore "PKCS11" is loaded with the user PIN.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IAIKPkcs11 extends Provider {

    private static final Logger LOGGER = LoggerFactory.getLogger(IAIKPkcs11.class);

    private static final String NAME = "IAIK PKCS#11";
    private static final String NATIVE_MODULE = "PKCS11_NATIVE_MODULE";
    private static final String SLOT_ID = "SLOT_ID";

    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private static final Map<String, Module> MODULES = new HashMap<>();

    private final Properties properties;
    private final String config;
    private Provider sunPkcs11;
    private final TokenManager tokenManager;

    public IAIKPkcs11(Properties properties) {
        super(NAME + " " + INSTANCES.incrementAndGet(), "1.0", NAME + " provider on SunPKCS11");
        this.properties = properties;
        this.config = "--name = TKM" + INSTANCES.get() + "\nlibrary = " + properties.get(NATIVE_MODULE)
                + "\nslot = " + properties.get(SLOT_ID) + "\n";
        this.sunPkcs11 = Security.getProvider("SunPKCS11").configure(config);
        LOGGER.debug("{} hands on to {}", getName(), sunPkcs11.getName());
        for (Service service : sunPkcs11.getServices()) {
            putService(new Service(this, service.getType(), service.getAlgorithm(), service.getClassName(), null,
                    null) {
                @Override
                public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                    return current(service).newInstance(constructorParameter);
                }

                @Override
                public boolean supportsParameter(Object parameter) throws InvalidParameterException {
                    return current(service).supportsParameter(parameter);
                }
            });
        }
        this.tokenManager = new TokenManager(this);
    }

    /** The PKCS#11 wrapper module of the library named by PKCS11_NATIVE_MODULE, loaded and initialised once. */
    public static synchronized Module getModule(Properties properties) {
        String library = String.valueOf(properties.get(NATIVE_MODULE));
        Module module = MODULES.get(library);
        if (module == null) {
            try {
                module = Module.getInstance(library);
                module.initialize(null);
            } catch (IOException | iaik.pkcs.pkcs11.TokenException e) {
                throw new ProviderException("Cannot load PKCS#11 module " + library, e);
            }
            MODULES.put(library, module);
        }
        return module;
    }

    public Properties getProperties() {
        return properties;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    /** Logs the user in: (re)loads the token's KeyStore with this PIN. */
    public void setUserPIN(char[] userPIN) {
        tokenManager.loadKeyStore(userPIN);
    }

    synchronized Provider getSunPkcs11() {
        return sunPkcs11;
    }

    /** The service of the SunPKCS11 instance in use. */
    private Service current(Service service) {
        return getSunPkcs11().getService(service.getType(), service.getAlgorithm());
    }

    /** A new SunPKCS11 instance, with sessions of its own: those of the last one were closed (C_CloseAllSessions). */
    synchronized void renewSunPkcs11() {
        sunPkcs11 = Security.getProvider("SunPKCS11").configure(config);
    }

    long getSlotId() {
        return Long.parseLong(String.valueOf(properties.get(SLOT_ID)));
    }
}
