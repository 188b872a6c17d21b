// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.assemblies;

public interface Party
{
	void Engage(Assembly component) throws PartyException;
	void Dismiss();
}
