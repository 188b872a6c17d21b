// Stand-in for VBB, the simulator of the target chip: it keeps the chip's state and speaks the
// protocol of VBBXDebugClient, but decodes no instruction (each one moves the PC on by 2).
package vbb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one connection at a time until the client closes it or sends 'Q', then waits for the
 * next. Program memory, PC, breakpoints, RAM and EEPROM are kept across connections.
 */
public class VBB extends Thread
{
	private static final byte[] ACK={'A'};
	private final ServerSocket server;
	private final PrintStream log;
	public volatile byte[] program=new byte[0], ram, eeprom;
	public volatile int pc;
	public volatile boolean running;
	public final Set<Integer> breakpoints=ConcurrentHashMap.newKeySet();
	private Thread runner;

	public VBB(ServerSocket server, byte[] ram, byte[] eeprom, PrintStream log)
	{
		this.server=server;
		this.ram=ram;
		this.eeprom=eeprom;
		this.log=log;
		setDaemon(true);
	}
	//----------------------------------------------------------------------------
	// Arguments: PORT [RAM_FILE [EEPROM_FILE]]
	public static void main(String[] args) throws IOException
	{
		int port=args.length>0 ? Integer.parseInt(args[0]) : 27015;
		byte[] ram=args.length>1 ? Files.readAllBytes(Paths.get(args[1])) : new byte[0];
		byte[] eeprom=args.length>2 ? Files.readAllBytes(Paths.get(args[2])) : new byte[0];
		System.out.println("VBB listening on port "+port);
		new VBB(new ServerSocket(port),ram,eeprom,System.out).run();
	}
	//----------------------------------------------------------------------------
	public void run()
	{
		while (!server.isClosed())
		{
			try (Socket client=server.accept())
			{
				serve(new DataInputStream(client.getInputStream()),client.getOutputStream());
			}
			catch (IOException e){}
		}
	}
	//----------------------------------------------------------------------------
	private void serve(DataInputStream in, OutputStream out) throws IOException
	{
		int command;
		while ((command=in.read())>=0)
		{
			int arg="PCBbr".indexOf(command)<0 ? -1 : readInt24(in);
			log.println((char)command+(arg<0 ? "" : String.format(" 0x%06X",arg)));
			byte[] block=new byte[command=='P' ? 1024 : 0];
			in.readFully(block);
			out.write(execute((char)command,arg,block));
			if (command=='Q')
				return;
		}
	}
	//----------------------------------------------------------------------------
	private synchronized byte[] execute(char command, int arg, byte[] block)
	{
		switch (command)
		{
			case 'P':
				if (program.length<arg+1024)
					program=Arrays.copyOf(program,arg+1024);
				System.arraycopy(block,0,program,arg,1024);
				return ACK;
			case 'R': running=false; pc=0; return ACK;
			case 'C': pc=arg; return ACK;
			case 'I': return int24(pc);
			case 'B': breakpoints.add(arg); return ACK;
			case 'b':
				if (arg==0xFFFFFF)
					breakpoints.clear();
				else
					breakpoints.remove(arg);
				return ACK;
			case 'S': step(); return ACK;
			case 'F':
				byte[] pcs=new byte[30];
				for (int i=0; i<10; i++)
				{
					step();
					System.arraycopy(int24(pc),0,pcs,3*i,3);
				}
				return pcs;
			case 'G':
				if (!running)
				{
					running=true;
					runner=new Thread(this::go);
					runner.start();
				}
				return ACK;
			case '?': return new byte[]{(byte)(running ? 'N' : 'H')};
			case 'H': running=false; return ACK;
			case 'Q': return ACK;
			case 'r': return Arrays.copyOf(ram,arg);
			case 'E':
				byte[] reply=Arrays.copyOf(int24(eeprom.length),3+eeprom.length);
				System.arraycopy(eeprom,0,reply,3,eeprom.length);
				return reply;
			default: return new byte[0];
		}
	}
	//----------------------------------------------------------------------------
	// Runs until a breakpoint or 'H'; a later 'G' starts a new runner and this one ends.
	private void go()
	{
		for (;;)
		{
			synchronized (this)
			{
				if (!running || runner!=Thread.currentThread())
					return;
				step();
				running=!breakpoints.contains(pc);
			}
			if ((pc&0x7FF)==0)
				try{sleep(1);} catch (InterruptedException e){}
		}
	}
	private void step()
	{
		pc=(pc+2)&0xFFFFFF;
	}
	//----------------------------------------------------------------------------
	private static int readInt24(DataInputStream in) throws IOException
	{
		return in.readUnsignedByte()|(in.readUnsignedByte()<<8)|(in.readUnsignedByte()<<16);
	}
	private static byte[] int24(int value)
	{
		return new byte[]{(byte)value,(byte)(value>>8),(byte)(value>>16)};
	}
}
