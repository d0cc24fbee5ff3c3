/*
 * Base class that finds a vendor's PKCS#11 native library for the current OS and loads it through
 * IAIK when constructed. It also exposes slot listing, blocking slot events and per-slot JCA
 * providers. Subclasses supply the path templates, DLL names and the slot-ignore rule. The
 * constructor resolves the path and then loads the library, and either step throws
 * PKCS11ModuleException on failure. Providers are cached per slot id in a map and are also
 * registered globally with java.security.Security.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.exception.PKCS11ModuleException;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PKCS11Module implements IPKCS11Module
{
	protected static final String OS_NAME_WINDOWS = "Windows";
	protected static final String OS_NAME_LINUX = "Linux";
	protected static final String OS_NAME_MAC = "Mac OS X";
	protected static final String OS_ARCH_X64 = "64";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11Module.class);
	
	protected final DriverPaths driverPaths;
	protected String modulePath = null;
	protected Module pkcs11Module;
	protected boolean initialized = false;
	/**
	 * Per-slot provider cache filled by getProvider, so each slot id reuses one IAIKPkcs11
	 * instance.
	 */
	protected Map<Long, IAIKPkcs11> providers = new HashMap<>();
	
	public PKCS11Module(DriverPaths driverPaths)
	{
		LOGGER.debug("Initializing PKCS#11 module...");
		this.driverPaths = driverPaths;
		// Subclass path getters run here, inside the base constructor, before subclass field
		// initializers have run.
		initModulePath();
		loadModule();
	}
	
	/**
	 * True only on an exact byte-for-byte match with one entry. An empty list always gives false.
	 */
	protected static boolean isCardSupported(byte[] atr, byte[][] supportedAtrs)
	{
		for(byte[] supportedAtr : supportedAtrs)
		{
			if(Arrays.equals(atr, supportedAtr))
			{
				return true;
			}
		}
		return false;
	}

	protected abstract String getModulePathLinux();

	protected abstract String getModulePathWindowsX86();

	protected abstract String getModulePathWindowsX64();

	protected abstract String getModulePathMacOSX();

	protected abstract String getModulePathMacOSXLocal();

	protected abstract String getX86DllName();

	protected abstract String getX64DllName();

	protected abstract Class<? extends PKCS11Module> getModuleClass();

	@Override
	public abstract boolean shouldIgnoreSlot(long slotId);

	public abstract long getInstancesNbr();

	@Override
	public IAIKPkcs11 getProvider(long slotId, Optional<String> userPIN) throws TokenException
	{
		Preconditions.checkArgument(slotId >= 0);
		Preconditions.checkArgument(Objects.nonNull(userPIN));
		// Looks in the local cache first, then in already registered IAIK providers, and creates
		// and registers a new one only when both miss. The SLOT_ID values are compared as strings,
		// so a Long property and a String property both match. The name check runs before the
		// cast, so only IAIK-named providers are cast.
		IAIKPkcs11 provider = providers.get(slotId);
		if(Objects.isNull(provider))
		{
			Optional<Provider> iaikProvider = Arrays.asList(java.security.Security.getProviders()).stream()
					.filter(p -> p.getName().startsWith("IAIK PKCS#11")
							&& String.valueOf(slotId).equals(String.valueOf(((IAIKPkcs11) p).getProperties().get("SLOT_ID")))).findFirst();

			if(iaikProvider.isPresent())
			{
				provider = (IAIKPkcs11) iaikProvider.get();
			}
			else
			{
				Properties properties = new Properties();
				properties.put("PKCS11_NATIVE_MODULE", getModulePath());
				properties.put("SLOT_ID", slotId);
				provider = new IAIKPkcs11(properties);
				java.security.Security.addProvider(provider);
			}
			providers.put(slotId, provider);
		}
		// The PIN is applied on every call that supplies one, cached providers included. An empty
		// Optional leaves any earlier PIN in place.
		if(userPIN.isPresent())
		{
			provider.setUserPIN(userPIN.get().toCharArray());
		}
		return provider;
	}
	
	private void initModulePath()
	{
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		LOGGER.debug("arch: " + arch);
		// Linux needs an exact os.name match, while Windows and Mac only need a substring match.
		// Windows counts as 64-bit when os.arch contains "64", as in "amd64".
		if(os.equals(OS_NAME_LINUX))
		{
			modulePath = getModulePathLinux();
		}
		else if(os.contains(OS_NAME_WINDOWS))
		{
			if(arch.contains(OS_ARCH_X64))
			{
				// The template gets the DLL name through MessageFormat. A copy of the DLL in the
				// working directory then takes precedence.
				modulePath = MessageFormat.format(getModulePathWindowsX64(), getX64DllName());
				modulePath = getFilePathFromLocalDirectory(getX64DllName()).orElse(modulePath);
			}
			else
			{
				modulePath = MessageFormat.format(getModulePathWindowsX86(), getX86DllName());
				modulePath = getFilePathFromLocalDirectory(getX86DllName()).orElse(modulePath);
				File f = new File(modulePath);
				if(!f.exists())
				{
					// When the 32-bit location has no file, the 32-bit DLL name is tried inside
					// the 64-bit path template instead.
					modulePath = MessageFormat.format(getModulePathWindowsX64(), getX86DllName());
				}
			}
		}
		else if(os.contains(OS_NAME_MAC))
		{
			modulePath = getModulePathMacOSX();
			File f = new File(modulePath);
			if(!f.exists())
			{
				modulePath = getModulePathMacOSXLocal();
			}
		}
		else
		{
			LOGGER.debug("Unsupported OS: " + os);
			initialized = false;
			throw new PKCS11ModuleException(Error.UNSUPPORTED_OS);
		}
	}

	private Optional<String> getFilePathFromLocalDirectory(String filename)
	{
		LOGGER.info("Trying to find dll from local directory...");
		// The bare filename resolves against the process working directory, and the absolute path
		// is returned.
		File file = new File(filename);
		if(file.exists())
		{
			LOGGER.info("{} found in local directory !", filename);
			return Optional.of(file.getAbsolutePath());
		}

		LOGGER.info("{} not found in local directory", filename);
		return Optional.empty();
	}

	private void loadModule()
	{
		File f = new File(modulePath);
		// The path must name an existing regular file, and a directory is rejected.
		if(f.exists() && !f.isDirectory())
		{
			LOGGER.debug("PKCS#11 library path [" + modulePath + "] ...");
			Properties properties = new Properties();
			properties.put("PKCS11_NATIVE_MODULE", modulePath);
			pkcs11Module = IAIKPkcs11.getModule(properties);
			LOGGER.debug("PKCS#11 module initialized!");
			initialized = true;
		}
		else
		{
			LOGGER.error("PKCS11 module not found using path: " + modulePath);
			initialized = false;
			throw new PKCS11ModuleException(Error.MIDDLEWARE_NOT_FOUND);

		}
	}

	@Override
	public Info getInfo()
	{
		try
		{
			return pkcs11Module.getInfo();
		}
		catch(TokenException e)
		{
			LOGGER.debug("Error while getting info: " + e.getMessage());
			// The checked TokenException becomes an unchecked MODULE_GET_INFO error, with the
			// cause kept.
			throw new PKCS11ModuleException(Error.MODULE_GET_INFO, e);
		}
	}

	@Override
	public Slot[] getSlots() throws TokenException
	{
		// The true argument limits the list to slots with a token present.
		return pkcs11Module.getSlotList(true);
	}

	public void printTokensInfo() throws TokenException
	{
		Slot[] slots = getSlots();
		if (slots.length != 0)
		{
			for (int i = 0; i < slots.length; i++)
			{						
				printTokenInfo(slots[i].getToken().getTokenInfo());
			}				
		}
	}

	/**
	 * Returns null both when no slot with a present token has this id and when listing fails.
	 */
	public Slot getSlot(long slotId)
	{
		try
		{
			Slot[] slots = pkcs11Module.getSlotList(true);
			for(Slot slot : slots)
			{
				if(slot.getSlotID() == slotId)
				{
					return slot;
				}
			}
		}
		catch(TokenException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Slot waitForEvent() throws TokenException
	{
		// Passing false asks for a blocking wait until some slot changes state.
		return pkcs11Module.waitForSlotEvent(false, null);
	}

	protected void printTokenInfo(TokenInfo info)
	{
		LOGGER.debug("Token : " + info.getLabel());
		LOGGER.debug("Vendor : " + info.getManufacturerID());
		LOGGER.debug("Serial Number : " + info.getSerialNumber());
	}

	@Override
	public String getModulePath()
	{
		return modulePath;
	}
	
	@Override
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Returns the token only if the slot is listed and its slot info still reports a token
	 * present, and returns null otherwise.
	 */
	protected Token findTokenFromSlot(long slotId) throws TokenException
	{
		Slot[] slots = getSlots();
		for(Slot slot : slots)
		{
			if(slot.getSlotID() == slotId && slot.getSlotInfo().isTokenPresent())
			{
				return slot.getToken();
			}
		}
		return null;
	}
	
	/**
	 * Numeric codes that PKCS11ModuleException carries through getCode.
	 */
	public static enum Error
	{
		MIDDLEWARE_NOT_FOUND(1), 
		UNSUPPORTED_OS(2),
		MODULE_GET_INFO(3);
		
		private final int code;
		
		private Error(int code)
		{
			this.code = code;
		}
		
		public int getCode()
		{
			return code;
		}
	}
}
