// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.ControlPointMediator;

public class ControlPointMediator
{
	private final ControlPointStore store=new ControlPointStore();

	public ControlPointStore getControlPointStore()
	{
		return store;
	}
}
