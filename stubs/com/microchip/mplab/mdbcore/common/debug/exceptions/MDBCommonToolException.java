// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.common.debug.exceptions;

public class MDBCommonToolException extends Exception
{
	public MDBCommonToolException(String message)
	{
		super(message);
	}
}
