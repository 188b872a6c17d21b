package com.lornelin.plugins;

import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPoint;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointMediator;
import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointStore;
import com.microchip.mplab.mdbcore.assemblies.Assembly;
import com.microchip.mplab.mdbcore.assemblies.PartyException;
import com.microchip.mplab.mdbcore.common.debug.exceptions.MDBCommonToolException;
import com.microchip.mplab.mdbcore.debugger.Debugger;
import com.microchip.mplab.mdbcore.debugger.ToolEvent;
import com.microchip.mplab.mdbcore.memory.Memory;
import com.microchip.mplab.mdbcore.memory.memorytypes.EEData;
import com.microchip.mplab.mdbcore.memory.memorytypes.FileRegisters;
import com.microchip.mplab.mdbcore.memory.memorytypes.ProgramMemory;
import com.microchip.mplab.util.observers.Observer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import vbb.VBB;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static com.microchip.mplab.mdbcore.debugger.ToolEvent.EVENTS.*;
import static org.junit.Assert.*;

/**
 * Drives VBBX as the debugger does, against the VBB stand-in on a free port.
 */
public class VBBXTest
{
	ServerSocket server;
	VBB vbb;
	/**
	 * VBB logs every command it reads here, so the detach test can check that the last one was
	 * 'Q'.
	 */
	ByteArrayOutputStream log=new ByteArrayOutputStream();
	Assembly assembly=new Assembly();
	ControlPointMediator mediator=new ControlPointMediator();
	ControlPointStore store=mediator.getControlPointStore();
	Memory regs=new Memory(new byte[4096]);
	/**
	 * All bytes are 9, so a read can be seen to overwrite only as many bytes as VBB holds: its 3
	 * bytes replace the first three, and the fourth stays 9.
	 */
	Memory eeprom=new Memory(new byte[]{9,9,9,9});
	/**
	 * Events arrive on another thread as well as the test's (HALT has to be waited for), so the
	 * list must tolerate adds while it is read.
	 */
	List<ToolEvent.EVENTS> events=new CopyOnWriteArrayList<ToolEvent.EVENTS>();
	Observer observer=arg->events.add(((ToolEvent)arg).getEvent());
	VBBX tool=new VBBX();

	@Before
	public void engage() throws Exception
	{
		server=new ServerSocket(0);
		// The RAM {1,2,3,4} and EEPROM {5,6,7} are the values the read and step tests expect to
		// see copied.
		vbb=new VBB(server,new byte[]{1,2,3,4},new byte[]{5,6,7},new PrintStream(log,true));
		vbb.start();
		assembly.register(ControlPointMediator.class,mediator);
		assembly.register(FileRegisters.class,new FileRegisters(regs));
		assembly.register(EEData.class,new EEData(eeprom));
		assembly.GetProperties("vbbx").put("vbb.ip","127.0.0.1");
		assembly.GetProperties("vbbx").put("vbb.port",""+server.getLocalPort());
		tool.Attach(observer,null);
		tool.Engage(assembly);
	}
	@After
	public void detach() throws Exception
	{
		tool.Detach(observer,null);
		server.close();
	}
	//-------------------------------------------------------------------------
	@Test
	public void engageFailsWhenNothingListensOrThePortIsNoNumber() throws Exception
	{
		String port=""+server.getLocalPort();
		// The port number is saved before closing, so the first attempt targets a port where
		// nothing listens; "port" then checks a value that is not a number.
		server.close();
		for (String badPort : new String[]{port,"port"})
		{
			assembly.GetProperties("vbbx").put("vbb.port",badPort);
			try
			{
				// A fresh VBBX is used, since setup has already engaged tool.
				new VBBX().Engage(assembly);
				fail();
			}
			catch (PartyException e)
			{
				assertTrue(e.getMessage(),e.getMessage().contains("Connection to VBB Failed on : 127.0.0.1:"+badPort));
			}
		}
	}
	@Test
	public void programTargetSendsEveryBlockAndResets() throws Exception
	{
		// 3000 is not a multiple of VBB's 1024-byte 'P' block, and vbb.program grows in those
		// blocks, so only the first 3000 bytes are compared.
		byte[] program=new byte[3000];
		new Random(1).nextBytes(program);
		assembly.register(ProgramMemory.class,new ProgramMemory(new Memory(program)));
		// The PC starts away from 0, so the later 0 proves a reset followed programming.
		vbb.pc=0x100;
		tool.ProgramTarget(Debugger.PROGRAM_OPERATION.PROGRAM);
		assertArrayEquals(program,Arrays.copyOf(vbb.program,3000));
		assertEquals(0,vbb.pc);
		assertEquals(List.of(PROGRAM_DONE),events);
	}
	@Test
	public void breakpointsFollowTheStore() throws Exception
	{
		ControlPoint first=new ControlPoint(0x400);
		store.add(first);
		store.add(new ControlPoint(0x800));
		// The store stub notifies observers inside add and remove, so no wait is needed before
		// checking VBB.
		assertEquals(Set.of(0x400,0x800),vbb.breakpoints);
		store.remove(first);
		assertEquals(Set.of(0x800),vbb.breakpoints);
	}
	@Test
	public void runHaltsAtABreakpoint() throws Exception
	{
		store.add(new ControlPoint(0x400));
		tool.RunTarget();
		// From PC 0, each VBB step adds 2, so the run stops after 512 steps at 0x400.
		waitFor(()->events.contains(HALT));
		assertEquals(List.of(RUN,HALT),events);
		assertEquals(0x400,tool.GetPC());
		// The file registers refresh is waited for separately; it is not assumed done once HALT is
		// seen.
		waitFor(()->read(regs,4)[3]==4);
	}
	@Test
	public void haltStopsARun() throws Exception
	{
		tool.RunTarget();
		Thread.sleep(100);
		assertTrue(vbb.running);
		tool.HaltTarget();
		// VBB clears running as soon as 'H' is handled, before HaltTarget returns.
		assertFalse(vbb.running);
		Thread.sleep(500);	// the run's poller must not report this halt a second time
		assertEquals(List.of(RUN,HALT),events);
	}
	@Test
	public void stepsRefreshMemoryAndFastStepsOnlyAtTheEnd() throws Exception
	{
		tool.SingleStepTarget();
		assertEquals(2,vbb.pc);
		assertEquals(1,read(regs,1)[0]);
		vbb.ram=new byte[]{7};
		tool.BeginFastOp();
		tool.FastStep();
		tool.FastStep();
		// Two fast steps move the PC by 2 each, from 2 to 6, while RAM is not copied until
		// EndFastOp.
		assertEquals(6,vbb.pc);
		assertEquals(1,read(regs,1)[0]);
		tool.EndFastOp();
		assertEquals(7,read(regs,1)[0]);
	}
	@Test
	public void readTargetCopiesRAMAndEEPROM() throws Exception
	{
		tool.ReadTarget();
		assertArrayEquals(new byte[]{1,2,3,4,0},read(regs,5));
		assertArrayEquals(new byte[]{5,6,7,9},read(eeprom,4));
		// An empty EEPROM reply must leave the debugger's copy alone, so the 8 written here
		// survives.
		vbb.eeprom=new byte[0];
		eeprom.Write(0,1,new byte[]{8});
		tool.ReadTarget();
		assertArrayEquals(new byte[]{8,6,7,9},read(eeprom,4));
	}
	@Test
	public void pcIsSetReadAndReset() throws Exception
	{
		tool.SetPC(0x1234566L);
		// Only the low 24 bits travel, so 0x1234566 becomes 0x234566.
		assertEquals(0x234566,vbb.pc);
		assertEquals(0x234566,tool.GetPC());
		tool.ResetTarget();
		assertEquals(0,vbb.pc);
		// Right after the reset, the previous PC is still 0x234566; once GetPC has read 0, it is 0
		// as well.
		assertEquals(0x234566,tool.GetPreviousPC());
		assertEquals(0,tool.GetPC());
		assertEquals(0,tool.GetPreviousPC());
	}
	@Test
	public void detachSaysGoodbyeAndEndsTheClient() throws Exception
	{
		// Detach runs again in teardown, and that second call must not throw either.
		tool.Detach(observer,null);
		tool.vbb.join(1000);
		assertFalse(tool.vbb.isAlive());
		assertTrue(log.toString().trim().endsWith("Q"));
	}
	//-------------------------------------------------------------------------
	@Test
	public void fastStepReturnsTenPCs() throws Exception
	{
		int[] pcs=new int[10];
		assertEquals(10,tool.vbb.fastStep(pcs));
		// VBB's 'F' takes ten steps and replies with ten 3-byte PCs, so starting from PC 0 they
		// are 2 to 20.
		assertArrayEquals(new int[]{2,4,6,8,10,12,14,16,18,20},pcs);
	}
	@Test
	public void clientTimesOutWhenVBBIsSilent() throws Exception
	{
		try (ServerSocket silent=new ServerSocket(0))
		{
			VBBXDebugClient client=new VBBXDebugClient();
			// The OS completes the connection from the socket backlog, so Connect succeeds even
			// though nothing ever replies.
			assertTrue(client.Connect("127.0.0.1",""+silent.getLocalPort()));
			// Both requests use one client, so a timeout must leave it still able to time out
			// again.
			for (int request=0; request<2; request++)
				try
				{
					if (request==0)
						client.step();
					else
						client.getPc();
					fail();
				}
				catch (MDBCommonToolException e)
				{
					assertTrue(e.getMessage().startsWith("Connection Timeout"));
				}
		}
	}
	//-------------------------------------------------------------------------
	private static byte[] read(Memory memory, int length)
	{
		byte[] data=new byte[length];
		// Read copies fewer bytes if the memory is shorter, leaving the rest of data at 0.
		memory.Read(0,length,data);
		return data;
	}
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The loop polls at most 200 times, 10 ms apart, about 2 s; the final assert then fails a
		// condition that never became true.
		for (int i=0; i<200 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}
}
