/*
 * Mutable DriverPaths implementation. It holds a driver type that is fixed at construction, plus
 * per-platform module paths and DLL names. Those paths and names stay null until their setters are
 * called, so callers must set the ones they read.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

public class CustomDriverPaths implements DriverPaths
{
	/**
	 * Final and set only by the constructor, so it cannot change after creation; the path fields
	 * below can be changed at any time through their setters.
	 */
	private final DriverPathType driverPathType;
	
	private String modulePathLinux;
	private String modulePathWindowsX86;
	private String modulePathWindowsX64;
	private String modulePathMacOSX;
	private String modulePathMacOSXLocal;
	private String x86DllName;
	private String x64DllName;

	public CustomDriverPaths(DriverPathType driverPathType)
	{
		this.driverPathType = driverPathType;
	}
	
	@Override
	public String getModulePathLinux()
	{
		return modulePathLinux;
	}

	@Override
	public String getModulePathWindowsX86()
	{
		return modulePathWindowsX86;
	}

	@Override
	public String getModulePathWindowsX64()
	{
		return modulePathWindowsX64;
	}

	@Override
	public String getModulePathMacOSX()
	{
		return modulePathMacOSX;
	}

	@Override
	public String getModulePathMacOSXLocal()
	{
		return modulePathMacOSXLocal;
	}

	@Override
	public String getX86DllName()
	{
		return x86DllName;
	}

	@Override
	public String getX64DllName()
	{
		return x64DllName;
	}
	
	public DriverPathType getDriverPathType()
	{
		return driverPathType;
	}

	/**
	 * Each setter stores its value as given, with no check, so null or empty strings reach the
	 * matching getter unchanged.
	 */
	public void setModulePathLinux(String modulePathLinux)
	{
		this.modulePathLinux = modulePathLinux;
	}

	public void setModulePathWindowsX86(String modulePathWindowsX86)
	{
		this.modulePathWindowsX86 = modulePathWindowsX86;
	}

	public void setModulePathWindowsX64(String modulePathWindowsX64)
	{
		this.modulePathWindowsX64 = modulePathWindowsX64;
	}

	public void setModulePathMacOSX(String modulePathMacOSX)
	{
		this.modulePathMacOSX = modulePathMacOSX;
	}

	public void setModulePathMacOSXLocal(String modulePathMacOSXLocal)
	{
		this.modulePathMacOSXLocal = modulePathMacOSXLocal;
	}

	public void setX86DllName(String x86DllName)
	{
		this.x86DllName = x86DllName;
	}

	public void setX64DllName(String x64DllName)
	{
		this.x64DllName = x64DllName;
	}

	/**
	 * Labels which driver a path set belongs to; this class does not use the value to choose any
	 * path.
	 */
	public static enum DriverPathType
	{
		IDGO300, IDGO800;
	}

}
