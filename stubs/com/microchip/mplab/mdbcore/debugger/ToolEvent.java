// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.debugger;

public class ToolEvent
{
	public enum EVENTS {PROGRAM_DONE, RUN, HALT, DISCONNECTED}
	private final EVENTS event;

	public ToolEvent(EVENTS event)
	{
		this.event=event;
	}
	public EVENTS getEvent()
	{
		return event;
	}
}
