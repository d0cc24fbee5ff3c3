/*
 * Contract for giving the location of a PKCS#11 module on each operating system, with separate x86
 * and x64 Windows paths and DLL names.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

public interface DriverPaths
{
	public String getModulePathLinux();

	public String getModulePathWindowsX86();

	public String getModulePathWindowsX64();

	public String getModulePathMacOSX();

	public String getModulePathMacOSXLocal();

	public String getX86DllName();

	public String getX64DllName();
}
