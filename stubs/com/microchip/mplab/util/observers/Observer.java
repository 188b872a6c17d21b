// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.util.observers;

public interface Observer
{
	void Update(Object arg);
}
