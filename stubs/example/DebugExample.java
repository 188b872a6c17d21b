// Example standing in for the MPLAB debugger, the host program that loads VBBX: it builds the
// debug session and makes the calls that the debugger makes, printing what comes back.
package example;

import com.lornelin.plugins.VBBX;
import com.lornelin.plugins.VBBXContextProperties;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPoint;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointMediator;
import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.debugger.ToolEvent;
import com.microchip.mplab.mdbcore.memory.Memory;
import com.microchip.mplab.mdbcore.memory.memorytypes.EEData;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.memory.memorytypes.ProgramMemory;
import com.microchip.mplab.util.observers.Observer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DebugExample
{
	// Arguments: PROGRAM_FILE [BREAKPOINT ...], breakpoints in hex; -Dvbb.ip and -Dvbb.port set VBB's address.
	public static void main(String[] args) throws Exception
	{
		Assembly assembly=new Assembly();
		Hashtable<String,String> configuration=assembly.GetProperties("vbbx");
		for (String key : new String[]{"vbb.ip","vbb.port"})
			if (System.getProperty(key)!=null)
				configuration.put(key,System.getProperty(key));
		ControlPointMediator mediator=new ControlPointMediator();
		FileRegisters reg=new FileRegisters(new Memory(new byte[4096]));
		EEData eeprom=new EEData(new Memory(new byte[0]));
		assembly.register(ProgramMemory.class,new ProgramMemory(new Memory(Files.readAllBytes(Paths.get(args[0])))));
		assembly.register(FileRegisters.class,reg);
		assembly.register(EEData.class,eeprom);
		assembly.register(ControlPointMediator.class,mediator);

		VBBX tool=new VBBX();
		new VBBXContextProperties().setAssembly(assembly);
		BlockingQueue<ToolEvent.EVENTS> events=new LinkedBlockingQueue<ToolEvent.EVENTS>();
		Observer observer=arg->
		{
			System.out.println(((ToolEvent)arg).getEvent());
			events.add(((ToolEvent)arg).getEvent());
		};
		tool.Attach(observer,null);
		tool.SetHWTool(null);
		tool.ConnectToTool(Debugger.CONNECTION_TYPE.DEBUG);
		tool.Engage(assembly);
		tool.ProgramTarget(Debugger.PROGRAM_OPERATION.PROGRAM);
		for (int i=1; i<args.length; i++)
			mediator.getControlPointStore().add(new ControlPoint(Long.parseLong(args[i].replaceFirst("^0[xX]",""),16)));

		events.clear();
		tool.RunTarget();
		events.take();	// RUN
		if (events.poll(2,TimeUnit.SECONDS)==null)
		{
			System.out.println("no HALT in 2 s: halting");
			tool.HaltTarget();
		}
		printPC("after HALT",tool.GetPC());
		tool.SingleStepTarget();
		printPC("after a step",tool.GetPC());
		tool.BeginFastOp();
		for (int i=0; i<3; i++)
			tool.FastStep();
		tool.EndFastOp();
		printPC("after 3 fast steps",tool.GetPC());
		tool.ReadTarget();
		printBytes("file registers",reg.GetPhysicalMemory());
		printBytes("EEPROM",eeprom.GetPhysicalMemory());
		tool.ResetTarget();
		printPC("after reset",tool.GetPC());
		printPC("previous",tool.GetPreviousPC());
		tool.Detach(observer,null);
		tool.Dismiss();
	}
	//----------------------------------------------------------------------------
	private static void printPC(String when, long pc)
	{
		System.out.printf("PC %s: 0x%X%n",when,pc);
	}
	private static void printBytes(String name, Memory memory)
	{
		byte[] data=new byte[16];
		long count=memory.Read(0,16,data);
		StringBuilder line=new StringBuilder(name+":");
		for (int i=0; i<count; i++)
			line.append(String.format(" %02X",data[i]));
		System.out.println(line);
	}
}
