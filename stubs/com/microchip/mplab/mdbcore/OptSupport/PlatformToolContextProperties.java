// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.OptSupport;

import com.microchip.mplab.mdbcore.assemblies.Assembly;

public class PlatformToolContextProperties
{
	protected Assembly assembly;

	public PlatformToolContextProperties()
	{
	}
	public void setAssembly(Assembly parentAssembly)
	{
		assembly=parentAssembly;
	}
}
