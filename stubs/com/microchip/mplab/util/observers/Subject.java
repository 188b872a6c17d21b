// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.util.observers;

public interface Subject
{
	boolean Attach(Observer observer, Object obj);
	boolean Detach(Observer observer, Object obj);
	void Notify(Object arg);
}
