// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.debugger;

import com.microchip.mplab.comm.MPLABCommTool;
import com.microchip.mplab.mdbcore.common.debug.exceptions.MDBCommonToolException;

import java.util.Collection;

public interface MDBDebugTool
{
	enum MEMTYPE {}

	void SetHWTool(MPLABCommTool tool);
	boolean ConnectToTool(Debugger.CONNECTION_TYPE ct) throws MDBCommonToolException;
	boolean ProgramTarget(Debugger.PROGRAM_OPERATION programOperation) throws MDBCommonToolException;
	void HoldTargetInReset() throws MDBCommonToolException;
	void ReleaseTargetFromReset() throws MDBCommonToolException;
	boolean ReadTarget() throws MDBCommonToolException;
	boolean RunTarget() throws MDBCommonToolException;
	boolean SingleStepTarget() throws MDBCommonToolException;
	boolean BeginFastOp() throws MDBCommonToolException;
	boolean FastStep() throws MDBCommonToolException;
	boolean EndFastOp() throws MDBCommonToolException;
	boolean VerifyTarget() throws MDBCommonToolException;
	boolean EraseTarget() throws MDBCommonToolException;
	boolean BlankCheckTarget() throws MDBCommonToolException;
	boolean HaltTarget() throws MDBCommonToolException;
	boolean ResetTarget() throws MDBCommonToolException;
	void SetPC(long address) throws MDBCommonToolException;
	long ReadTargetMemory(MEMTYPE memtype, long address, long len, byte[] data) throws MDBCommonToolException;
	long WriteTargetMemory(MEMTYPE memtype, long address, long len, byte[] data) throws MDBCommonToolException;
	long GetPC() throws MDBCommonToolException;
	void Abort() throws MDBCommonToolException;
	Long GetStopwatchValue();
	boolean SupportsDebugModeRead();
	Collection<Debugger.ProjectStatusInfo> GetProjectStatusInfo();
	void TestTool();
	long GetPreviousPC();
}
