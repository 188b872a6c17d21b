// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.memory.memorytypes;

import com.microchip.mplab.mdbcore.memory.Memory;

public class FileRegisters
{
	private final Memory memory;

	public FileRegisters(Memory memory)
	{
		this.memory=memory;
	}
	public Memory GetPhysicalMemory()
	{
		return memory;
	}
}
