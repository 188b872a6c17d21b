/*
 * Supplies tool context properties entirely through the inherited class; the constructor and
 * setAssembly only pass straight to the superclass.
 */
package com.lornelin.plugins;

import com.microchip.mplab.mdbcore.OptSupport.PlatformToolContextProperties;
import com.microchip.mplab.mdbcore.assemblies.Assembly;

public class VBBXContextProperties extends PlatformToolContextProperties
{

	public VBBXContextProperties()
	{
		super();
	}

	public void setAssembly(Assembly parentAssembly)
	{
		super.setAssembly(parentAssembly);
	}
}
