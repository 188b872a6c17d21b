package com.lornelin.plugins;

import com.microchip.mplab.comm.MPLABCommTool;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPoint;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointMediator;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointStore;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointStoreObserver;
import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.assemblies.Party;
import com.microchip.mplab.mdbcore.assemblies.PartyException;
import com.microchip.mplab.mdbcore.common.debug.exceptions.MDBCommonToolException;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.debugger.MDBDebugTool;
import com.microchip.mplab.mdbcore.debugger.ToolEvent;
import com.microchip.mplab.mdbcore.memory.Memory;
import com.microchip.mplab.mdbcore.memory.MemoryEvent;
import com.microchip.mplab.mdbcore.memory.memorytypes.EEData;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.memory.memorytypes.ProgramMemory;
import com.microchip.mplab.util.observers.Observer;
import com.microchip.mplab.util.observers.Subject;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * MPLAB debug tool that forwards each debugger operation over a socket to VBB through
 * VBBXDebugClient. It reports state changes to the attached observer and listens to the control
 * point store so that breakpoint edits are mirrored in VBB.
 */
public class VBBX implements Subject,Party, MDBDebugTool,ControlPointStoreObserver
{
	private  Assembly assembly;
	private MPLABCommTool tool;
	Hashtable<Integer,Integer> breakPointPCs;
    VBBXDebugClient vbb;
    Observer observer;
    Object observerObject;
    ControlPointMediator breakpoints;
    FileRegisters reg;
    EEData eeprom;
    NotifyHaltThread haltThread;
	/**
	 * ram and ramDelta must stay the same length: readRAM asks VBB for ramDelta.length bytes, and
	 * UpdateMemoryObjects writes ram.length bytes out of ramDelta.
	 */
	byte  [] ram=new byte[4096];
	byte[] ramDelta=new byte[4096];
	/**
	 * Cache of up to 10 PCs, matching the 10 entries VBBXDebugClient.fastStep fills. fastPCIndex
	 * counts the entries not yet consumed, and the newest one is fastPC[fastPCIndex-1].
	 */
	int [] fastPC=new int[10];
	int fastPCIndex;
	/**
	 * This is the value GetPC last returned; GetPreviousPC reports it without querying VBB.
	 */
	long previousPC;
	static boolean _debug=false;
	
	/**
	 * Only the observer is kept, and a later Attach replaces it. ProgramTarget, RunTarget and
	 * HaltTarget call observer.Update, so Attach must happen first.
	 */
	public boolean Attach(Observer _observer, Object obj)//Subject
	{
		if (_debug)
			System.out.println("VBBX.Attach() was called");
		observer=_observer;
		
		return true;
	}
    //---------------------------------------------------------------------
    public void update(ControlPointStore controlPointStore,ControlPointStoreObserver.ControlPointStoreEvent event)
    {
        if (_debug)
            System.out.println("Control points were udpated");
        try
        {
           SynchBreakpoints();
        } catch (Exception e){}
    }
	//-------------------------------------------------------------------------------
	public boolean Detach(Observer observer, Object obj)
	{
	    // Any exception here is ignored, including the case where Engage never created vbb.
	    try{vbb.disconnect();} catch (Exception e){}
		
		if (_debug)
			System.out.println("MyTool.Detach() was called");
		return true;
	}

	public void Notify(Object arg)
	{
		if (_debug)
			System.out.println("MyTool.Notify() was called");
	}
	//-----------------------------------------------------------------------------
	public void Engage(Assembly component) throws PartyException             //Party
	{
	    try
	    {
	    	assembly=component;

	    	Hashtable configuration=assembly.GetProperties("vbbx");

	    	String IP=(String)configuration.get("vbb.ip");
	    	String PORT=(String) configuration.get("vbb.port");

	    	if (IP==null)
	    		IP="127.0.0.1";
	    	if (PORT==null)
	    		PORT="27015";
	    	vbb=new VBBXDebugClient();
            if (!vbb.Connect(IP,PORT))
            {
                // This exception is caught by the outer catch and rewrapped, so the final message
                // carries the text of e.toString().
                throw new PartyException("Connection to VBB Failed on : " + IP + ":"+PORT);
            }
        	// Starts the client's thread, which only idles until disconnect clears its running
        	// flag.
        	vbb.start();

			// reg and eeprom must be set before any UpdateMemoryObjects call.
			reg = (FileRegisters) assembly.lookup(FileRegisters.class);
			eeprom = (EEData)assembly.lookup(EEData.class);

			SynchBreakpoints();
            if (_debug)
                System.out.println("MyTool.Engage() was called");
	    }catch (Exception e)
        { throw new PartyException(e.toString());}

	}
	//-----------------------------------------------------------------------------------------------------
	public void Dismiss()                                                    //Party
	{
		if (_debug)
		 System.out.println("MyTool.Dismiss() was called");
		assembly = null;
	}
	//-------------------------------------------------------------------------------------------------------
	public void SetHWTool(MPLABCommTool Tool)                                //MDBDebugTool
	{
		if (_debug)
			System.out.println("MyTool.SetHWTool() was called");
		tool = Tool;
	}
	//---------------------------------------------------------------------------------------------------------
	public boolean ConnectToTool(Debugger.CONNECTION_TYPE ct)throws MDBCommonToolException        //MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.ConntectToTool() was called");
		return true;
	}
	//----------------------------------------------------------------------------------------------------------
        //when the IDE sends the code across, because we are in sim mode, catch the message
	public boolean ProgramTarget(Debugger.PROGRAM_OPERATION programOperation)throws MDBCommonToolException //MDBDebugTool.
	{

		// Copies up to 150000 bytes of program memory and sends as many bytes as Read reports. For
		// example, 150000 bytes go out as 147 blocks: 146 of 1024 bytes and one of 496. The reset
		// afterwards restarts the target before PROGRAM_DONE is reported.
		ProgramMemory flash= (ProgramMemory)assembly.lookup(ProgramMemory.class);
		byte[] mem=new byte[150000];
		int hex_file_size=(int)flash.GetPhysicalMemory().Read(0,mem.length,mem);
		vbb.program(mem,hex_file_size);
		vbb.reset();

		observer.Update(new ToolEvent(ToolEvent.EVENTS.PROGRAM_DONE));
			if (_debug)
			  System.out.println("MyTool.ProgramTarget() was called");
		return true;
	}
	//----------------------------------------------------------------------------------------
	public void HoldTargetInReset()throws MDBCommonToolException           //MDBDebugTool
	{
		if (_debug)
			System.out.println("MyTool.HoldTargetInReset() was called");
	}
	//---------------------------------------------------------------------------------------
	public void ReleaseTargetFromReset() throws MDBCommonToolException     //MDBDebugTool
	{
		if (_debug)
			System.out.println("MyTool.ReleaseTargetFromReset() was called");
	}
	//-------------------------------------------------------------------------------------------------------
        //once the code is programmed, we need to update all the memory
	public boolean ReadTarget() throws MDBCommonToolException               // MDBDebugTool
	{
		 if (_debug)
		   System.out.println("MyTool.ReadTarget() was called");
         UpdateMemoryObjects();

		return true;
	}
    /***********************************************************************************/
    /*  first time through we have to connect to the observer so that we can
        detect when break points change.  When this happens we refresh the list.

     */
    private void SynchBreakpoints() throws MDBCommonToolException
    {
        if (_debug)
          System.out.println("MyTool.SynchBreakpoints() was called");
  	    // The store observer is registered only once. If the mediator or its store is missing, the
  	    // method returns with both the local list and VBB's breakpoints left as they were.
  	    if (breakpoints==null)
        {
            breakpoints=(ControlPointMediator)assembly.lookup(ControlPointMediator.class);
		    if (breakpoints==null)
			    return;
		    if (breakpoints.getControlPointStore()==null)
			    return;

		    //register to get notifications on breakpoint changes
		    breakpoints.getControlPointStore().addObserver(this);
        }
        //reset our breakpoint list and the VBB's to match the list from the IDE
		breakPointPCs=new Hashtable<Integer,Integer>();
		// -1 is sent in 24 bits as FF FF FF.
		vbb.clearBreakpoint(-1); // clear all breakpoints
        for (Iterator iterator = breakpoints.getControlPointStore().iterator(); iterator.hasNext();) //add current list to our VBB
        {
            ControlPoint bp = (ControlPoint) iterator.next();
            // The address is cut to an int and then to 24 bits by writeInt24, so bits above
            // 0xFFFFFF are dropped.
            int loc=(int)bp.getBreakAddress();
            vbb.setBreakpoint(loc);
            // The map is used as a set, so duplicate addresses collapse into one entry.
            breakPointPCs.put(loc,loc);     //keep a local list so that we can to a fast run to cursor with out having to update the list
        }
    }
    /**********************************************************************************/
    //we want to multi thread the run operation so that we can monitor if we have a break
	public boolean RunTarget()throws MDBCommonToolException            // MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.RunTarget() was called");
		observer.Update(new ToolEvent(ToolEvent.EVENTS.RUN));  //tell gui to grey out tool bar
        SynchBreakpoints();     //update the breakpoint list

		// Cached PCs are consumed from newest to oldest. A hit reports HALT without sending VBB a
		// go command, and it leaves the older entries in the cache.
		while (fastPCIndex > 0)             //process any cached steps
		{
			fastPCIndex--;
			if (breakPointPCs.containsKey(fastPC[fastPCIndex]))  //we have a breakpoint
			{

				observer.Update(new ToolEvent(ToolEvent.EVENTS.HALT));  //fake the status
				return true;
			}
		}
        vbb.go();
        // A new poller thread is started for every run, and it calls HaltTarget once VBB stops,
        // unless HaltTarget was already called for this run.
        haltThread=new NotifyHaltThread();
        haltThread.start(); //start the check halt thread
		return true;
	}

    /***********************************************************************
     *  this thread checks to see if we are stopped and calls the halt function if it is time.
     *
     */
    class  NotifyHaltThread extends  Thread
    {
        volatile boolean running=true;
        public void  halt()
        {
            running=false;
        }
        public void  run()
        {
   	      try
          {
              while (running && vbb.isRunning())  //while the VBB says we are running and halt() has not been called
              {
                  try
                  {
                      sleep(200);  //checck every 200 ms to see if we are done
                  }
                  catch (Exception e){}
              }
          }
          catch(Exception E)
              {}
          try
          {
              synchronized (VBBX.this)
              {
                  if (running)    //the debugger has not halted this run itself
                      HaltTarget();
              }
          }
          catch (Exception e)
          {
              observer.Update(new ToolEvent(ToolEvent.EVENTS.DISCONNECTED));
          }
        }
    }
    /***************************************************************************/
    //step one and read the state of memory afterwards.  Checking the VBB cache before hand
	public boolean SingleStepTarget()throws MDBCommonToolException         // MDBDebugTool
	{
		if (_debug)
		   System.out.println("MyTool.SingleStepTarget() was called");

		// While cached PCs remain, a step only consumes one of them. VBB is not contacted and
		// memory is not refreshed.
		if (fastPCIndex==0)
		{
			vbb.step();
            UpdateMemoryObjects();
		}
		else
			fastPCIndex--;

		return true;
	}
    /**********************************************************************************/
    //for optmization we decided to store modifications to the same buffers we pass to the GUI.
    //Anytime we need to refresh the GUI we need to set the buffer with delta. Once the buffers
    //match we send a notify to to the GUI which causes it to update the view.
    private synchronized void UpdateMemoryObjects()throws MDBCommonToolException
    {
        if (_debug)
          System.out.println("MyTool.UpdateMemoryObjects() was called");
        vbb.readRAM(ramDelta);
        Memory mem=reg.GetPhysicalMemory();

        mem.Write(0,ram.length,ramDelta);
        mem.Notify(new MemoryEvent(MemoryEvent.EVENTS.MEMORY_CHANGED));

        mem=eeprom.GetPhysicalMemory();
        byte [] ee=vbb.readEEPROM();
        if (ee!=null)
        {
            mem.Write(0,ee.length,ee);
            mem.Notify(new MemoryEvent(MemoryEvent.EVENTS.MEMORY_CHANGED));
        }
    }


	public boolean BeginFastOp()throws MDBCommonToolException               // MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.BeginFastOp() was called");
		return true;
	}
	//-----------------------------------------------------------------------------------------------------
	public boolean FastStep()throws MDBCommonToolException                  //MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.FastStep() was called");
		// No memory refresh happens per step; EndFastOp refreshes once at the end of the batch.
		vbb.step();
		return true;
	}
	//----------------------------------------------------------------------------------------------------
	public boolean EndFastOp()throws MDBCommonToolException               //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.EndFastOp() was called");
        UpdateMemoryObjects();
		return true;
	}
	//---------------------------------------------------------------------------------------------------
	public boolean VerifyTarget()throws MDBCommonToolException            //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.VerifyTarget() was called");
		return true;
	}
	//-------------------------------------------------------------------------------------------------
	public boolean EraseTarget()throws MDBCommonToolException             //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.EraseTarget() was called");
		return true;
	}
	//------------------------------------------------------------------------------------------------
	public boolean BlankCheckTarget()throws MDBCommonToolException        //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.BlankCheckTarget() was called");
		return true;
	}
	//-------------------------------------------------------------------------------------------------
	public synchronized boolean HaltTarget()throws MDBCommonToolException           //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.HaltTarget() was called");
        if (haltThread!=null)
            haltThread.halt();  //this run's poller must not halt it again
           // HALT is reported before VBB is halted and memory is read back.
           observer.Update(new ToolEvent(ToolEvent.EVENTS.HALT));
        vbb.halt();
        UpdateMemoryObjects();
		return true;
	}

	//---------------------------------------------------------------------------------------------------
	public boolean ResetTarget()throws MDBCommonToolException        	//MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.ResetTarget() was called");

		vbb.reset();
		return true;
	}
	//-------------------------------------------------------------------------------------------------------
	public void SetPC(long address) throws MDBCommonToolException            //MDBDebugTool
	{
		// Only the low 24 bits of the address reach VBB.
		vbb.setPc((int)address);
		if (_debug)
		  System.out.println("MyTool.SetPC() was called");

	}
	//-------------------------------------------------------------------------------------------------------

	public long ReadTargetMemory(MDBDebugTool.MEMTYPE memtype, long address, long len, byte[] data)   //MDBDebugTool
			throws MDBCommonToolException
	{
		if (_debug)
		 System.out.println("MyTool.ReadTargetMemory() was called");
		return 0;
	}
	//--------------------------------------------------------------------------------------------------

	public long WriteTargetMemory(MDBDebugTool.MEMTYPE memtype, long address, long len, byte[] data)  //MDBDebugTool
			throws MDBCommonToolException
	{
		if (_debug)
			System.out.println("MyTool.WriteTargetMemory() was called");
		return 0;
	}
	//---------------------------------------------------------------------------------------------------

	public long GetPC()throws MDBCommonToolException                                   //MDBDebugTool
	{
		// While cached PCs remain, the newest cached entry counts as the current PC.
		if (fastPCIndex>0)
			previousPC = fastPC[fastPCIndex-1];
		else
			previousPC = vbb.getPc();
		if (_debug)
           System.out.println("MyTool.GetPC() was called");

		return previousPC;
	}


	public void Abort() throws MDBCommonToolException                            //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.Abort() was called");

	}

	public Long GetStopwatchValue()                                               //MDBDebugTool
	{
		if (_debug)
          System.out.println("MyTool.GetStopwatchValue() was called");
		return null;
	}

	public boolean SupportsDebugModeRead()                                        //MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.SupportsDebugModeRead() was called");
		return true;
	}

	public Collection <Debugger.ProjectStatusInfo> GetProjectStatusInfo()                      //MDBDebugTool
	{
		if (_debug)
		 System.out.println("MyTool.GetProjectStatusInfo() was called");


		return null;
	}

	public void TestTool()                                                       //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.TestTool() was called");

	}

	public long GetPreviousPC()                                                //MDBDebugTool
	{
		if (_debug)
		  System.out.println("MyTool.GetPreviousPC() was called");
		return previousPC;
	}

}
