// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.memory;

import java.util.Arrays;

/**
 * A block of target memory as the debugger's views see it. Write grows it to hold what is stored.
 */
public class Memory
{
	private byte[] contents;

	public Memory(byte[] contents)
	{
		this.contents=contents;
	}
	public synchronized long Read(long address, long length, byte[] data)
	{
		int count=(int)Math.max(0,Math.min(length,contents.length-address));
		System.arraycopy(contents,(int)address,data,0,count);
		return count;
	}
	public synchronized long Write(long address, long length, byte[] data)
	{
		if (address+length>contents.length)
			contents=Arrays.copyOf(contents,(int)(address+length));
		System.arraycopy(data,0,contents,(int)address,(int)length);
		return length;
	}
	// No views are open in this stand-in, so there is nobody to tell of the change.
	public void Notify(MemoryEvent event)
	{
	}
}
