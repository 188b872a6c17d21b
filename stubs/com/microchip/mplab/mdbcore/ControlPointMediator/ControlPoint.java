// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.ControlPointMediator;

public class ControlPoint
{
	private final long breakAddress;

	public ControlPoint(long breakAddress)
	{
		this.breakAddress=breakAddress;
	}
	public long getBreakAddress()
	{
		return breakAddress;
	}
}
