/*
 * Drives the VBB over a TCP socket with one-character commands, each optionally followed by a
 * request payload and answered by either a fixed-size reply or a single acknowledgement byte.
 * Addresses, offsets and lengths travel as 3-byte little-endian integers built by writeInt24 and
 * parsed by readInt24. Connect must succeed before any request, because the streams are only set
 * there. All traffic funnels through the synchronized SendRequest, so commands from the IDE and
 * the halt poller never interleave. The thread itself only idles until disconnect clears running.
 */
package com.lornelin.plugins;

import com.microchip.mplab.mdbcore.common.debug.exceptions.MDBCommonToolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class VBBXDebugClient  extends  Thread
{
    Socket vbbConnection;
    InputStream in;
    OutputStream out;
    private  static final long TIMEOUT = 1000  ;
    /**
     * Bytes 0 to 2 carry the 3-byte argument; program places its data from offset 3 onward.
     */
    byte [] chunk=new byte[5000];   //needs to be bigger then the output_buffer size in vbb
    /**
     * Holds ten 3-byte program counters, as unpacked by fastStep.
     */
    byte [] stepChunk=new byte[30];
    /**
     * Holds a single 3-byte reply such as the PC or the EEPROM size.
     */
    byte [] intChunk=new byte[3];
    byte [] eepromBuffer=new byte[1024]; //start small and resise if needed
    /**
     * Volatile so the run loop, on its own thread, sees disconnect clear it.
     */
    volatile boolean running;

    /**
     * Returns false on any failure, including a non-numeric port or an unreachable host; running
     * is set only after both streams exist.
     */
    public  boolean Connect(String vbbIP,String port)
    {
        boolean toReturn=false;
        try
        {
             vbbConnection=new Socket(vbbIP,Integer.parseInt(port));
             in=vbbConnection.getInputStream();
             out=vbbConnection.getOutputStream();
             running=true;
             toReturn=true;
        }
        catch(Exception e)
        {
        }
        return toReturn;
    }
    /**********************************************************************/
    //pass in a buffer that matches the size of the RAM buffer on the dspic
    public synchronized void readRAM(byte [] ram) throws MDBCommonToolException
    {
        // The length goes out as the argument and exactly that many bytes are read back into the
        // caller's array, e.g. 4096 is sent as 0x00,0x10,0x00.
        writeInt24(chunk,ram.length);
        SendRequest('r',chunk,3,ram,ram.length);
    }
    /***********************************************************************/
    /*   We read the eeprom size and if it changed we resize.
        We return null if a size of 0 is returned.
         if the size changed we return a new buffer.
    */
    public synchronized byte [] readEEPROM() throws MDBCommonToolException
    {
        // The reply is only the 3-byte size; the contents follow separately at the readArray
        // below.
        SendRequest('E',null,0,intChunk,3);
        int deltaSize=readInt24(intChunk);
        if (deltaSize==0)
            return null;

        // The buffer is reused while the size stays the same, so callers get the same array,
        // overwritten by the next call.
        if (deltaSize!=eepromBuffer.length)   //we need to resize
        {
            eepromBuffer=new byte[deltaSize];
        }
        readArray(eepromBuffer,deltaSize);

        return eepromBuffer;
    }
    /*****************************************************************/
    public void disconnect() throws MDBCommonToolException
    {
        // 'Q' is sent only while connected. Clearing running lets run() finish, and the socket is
        // closed.
        if (running)
            SendRequest('Q');
        running=false;
        try{vbbConnection.close();} catch (Exception  e){}
    }
    /************************************************************/
    /***************************************************************/
    //send the program in 1024 byte blocks, each prefixed with its offset
     public synchronized void program(byte [] program,int len) throws MDBCommonToolException{
         // Each block sends its byte offset in bytes 0 to 2 and up to 1024 data bytes after it,
         // always 1027 bytes in total; with len 2500 the offsets are 0, 1024 and 2048, the last
         // copying 452 bytes.
         int i=0;
         while (i<len )
         {
             System.arraycopy(program,i,chunk,3,Math.min(1024,len-i));
             writeInt24(chunk,i);
             i+=1024;
             SendRequest('P',chunk,1027,null,0);
         }
      }

    /*****************************************************************/
     private void writeInt24(byte [] b,int value)
     {
            // Low byte first; bits above 24 are dropped, and -1 becomes 0xFF,0xFF,0xFF.
            b[0]=(byte )(value&0xFF);
            b[1]=(byte ) ((value>>8)&0xFF);
            b[2]=(byte ) ((value>>16) &0xFF);
     }
     private int readInt24(byte [] b)
     {
         return readInt24(b,0);
     }
     private int readInt24(byte [] b,int offset)
     {
          // Masking each byte stops sign extension, so results range from 0 to 16777215 and are
          // never negative.
          return (b[offset]&0xFF)|((b[offset+1]&0xFF)<<8)|((b[offset+2]&0xFF)<<16);
     }
    /************************************************************/
    public void step() throws MDBCommonToolException
    {
        SendRequest('S');
    }
    /*************************************************************/
    public synchronized int fastStep(int [] pc) throws MDBCommonToolException
    {

        // Ten PCs come back in 30 bytes, the i-th at offset 3*i; pc needs room for at least ten
        // entries.
        SendRequest('F',null,0,stepChunk,30);
        for (int i = 0; i < 10; i++)
            pc[i]=readInt24(stepChunk,3*i);

        return 10;
    }
    /***************************************************************/
    public void reset() throws MDBCommonToolException
    {
        SendRequest('R');
    }
    /**************************************************************/
    public void go() throws MDBCommonToolException
    {
            SendRequest('G');
    }
    /*****************************************************************/
    public synchronized boolean isRunning() throws MDBCommonToolException
    {
        SendRequest('?',null,0,chunk,1);
        // Any status byte other than 'N' counts as stopped.
        return chunk[0]=='N'; //return true if we get an N meaning run
    }
    /**************************************************************/
    public synchronized void setBreakpoint(int address) throws MDBCommonToolException
    {
           writeInt24(chunk,address);   //pack the breakpoint
           SendRequest('B',chunk,3,null,0);
    }
    /*************************************************************/
    public synchronized void clearBreakpoint(int address) throws MDBCommonToolException
    {
           writeInt24(chunk,address);
           SendRequest('b',chunk,3,null,0);
    }
    /*************************************************************/
    public void halt() throws MDBCommonToolException
    {
        SendRequest('H');
    }
    /*************************************************************/
    public synchronized int getPc() throws MDBCommonToolException
    {
        SendRequest('I',null,0,intChunk,3);
        return readInt24(intChunk);
    }
    /***********************************************************/
    public synchronized void setPc(int address) throws MDBCommonToolException
     {
           writeInt24(chunk,address); //pack the pc
           SendRequest('C',chunk,3,null,0);
     }
    /**********************************************************/
    private void SendRequest( char command) throws MDBCommonToolException
    {
        SendRequest(command,null,0,null,0);
    }

    /**********************************************************/
    private void readArray(byte[] array, int len) throws MDBCommonToolException
    {
        // The one-second limit runs from the start of this call, checked every 10 ms while fewer
        // than len bytes are buffered.
        long markTime=System.currentTimeMillis();
        try
        {
            //wait for all the bytes in or a time out
            while (in.available()<len)
            {
                if (System.currentTimeMillis()-markTime>TIMEOUT)
                    throw new MDBCommonToolException("Connection Timeout ");
                else
                {
                    try{sleep(10);} catch (Exception  e){}
                }
            }
            // Reads only once len bytes are reported available.
            in.read(array,0,len);
        }
        catch (IOException ic)
        {   throw new MDBCommonToolException("Error Reading Channel");}
    }
    /***********************************************************/
    private synchronized void SendRequest( char command,byte [] request,int requestLen,byte [] response,int responseLen)
            throws MDBCommonToolException
    {
        try
        {
             // Timing starts before the write, so a slow send also counts toward the timeout.
             long markTime=System.currentTimeMillis();
             out.write(command);
             // A zero length skips the payload, so a null request is allowed.
             if (requestLen!=0)
               out.write(request,0,requestLen);
             // With no response length the command expects a single acknowledgement byte instead.
             if (responseLen!=0)  //we want a response
             {
                 readArray(response,responseLen);
             }
             else
             {
                 //wait for a responce, if we don't get one in 1 sec blow up
                 while (in.available()==0)
                 {
                   if (System.currentTimeMillis()-markTime>TIMEOUT)
                        throw new MDBCommonToolException("Connection Timeout ");
                   else  try{sleep(10);} catch (Exception  e){}
                 }
                 // The acknowledgement is discarded so it cannot be read as part of the next
                 // reply.
                 in.read();  //pull the response
             }
         }
          catch (IOException ic)
          {   throw new MDBCommonToolException("Error Reading Channel");}
    }

   /**********************************************************************/
    public void run()
    {
        //wait until disconnect() clears the running flag
        while (running)
            try{sleep(200);} catch (Exception  e){}

        // Reached once disconnect has cleared running.
        System.out.println("Disconnecting VBB!");
    }
}
