// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.memory;

public class MemoryEvent
{
	public enum EVENTS {MEMORY_CHANGED}

	public MemoryEvent(EVENTS event)
	{
	}
}
