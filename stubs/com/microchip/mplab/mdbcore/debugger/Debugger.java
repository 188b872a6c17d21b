// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.debugger;

public interface Debugger
{
	enum CONNECTION_TYPE {DEBUG}
	enum PROGRAM_OPERATION {PROGRAM}
	class ProjectStatusInfo {}
}
