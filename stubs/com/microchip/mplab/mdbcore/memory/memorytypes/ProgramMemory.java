// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.memory.memorytypes;

import com.microchip.mplab.mdbcore.memory.Memory;

public class ProgramMemory
{
	private final Memory memory;

	public ProgramMemory(Memory memory)
	{
		this.memory=memory;
	}
	public Memory GetPhysicalMemory()
	{
		return memory;
	}
}
