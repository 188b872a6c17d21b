// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.ControlPointMediator;

public interface ControlPointStoreObserver
{
	enum ControlPointStoreEvent {ADDED, REMOVED}

	void update(ControlPointStore controlPointStore, ControlPointStoreEvent event);
}
