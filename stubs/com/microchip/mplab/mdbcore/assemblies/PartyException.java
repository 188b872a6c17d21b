// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.assemblies;

public class PartyException extends Exception
{
	public PartyException(String message)
	{
		super(message);
	}
}
