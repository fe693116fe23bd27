package pellevel.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Polls one network once per second over a single socket. The thread starts as soon as it is
 * constructed.
 */
public class OPRequester extends Thread
{
	OPNetwork myNetwork;
	boolean activeFlag;
	
	public OPRequester(OPNetwork opnetwork)
	{
		super("openPlant Requester");
		myNetwork = opnetwork;

		activeFlag = true;
		start();
	}
	
	boolean getStatus()
	{
		return activeFlag;
	}
	void stopUpdates()
	{
		activeFlag = false;
		interrupt();
	}
	void startUpdates()
	{
		// A thread starts only once: a running one goes on, an ended one hands on to a new
		// requester of its network.
		if(isAlive())
			activeFlag = true;
		else
			myNetwork.startRefresher();
	}

	public void run()
	{
		InetAddress inetaddr = myNetwork.getInetAddress();
		if(inetaddr==null)
		{
			myNetwork.removeAllScanPoint();
			activeFlag = false;
			return;
		}
		
		Socket socket=null;
		DataOutputStream out = null;
		DataInputStream in = null;

		try
		{
			socket = new Socket( inetaddr, myNetwork.getPort());
			// The network timeout is in seconds. A value of 0 means reads never time out.
			socket.setSoTimeout(myNetwork.getTimeout()*1000);

			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
		}catch(Exception e )
		{
			System.out.println("OPRequester: can't connect to " + myNetwork.getIP());
			in = null;
			out = null;
			socket = null;
			inetaddr = null;
		
			// A failed connect ends the thread the same way a missing address does: scan points
			// are cleared and the flag is reset.
			myNetwork.removeAllScanPoint();
			activeFlag = false;
			return;
		}

		if(activeFlag)
			System.out.println("Refresher Started");
		
		long start = System.currentTimeMillis();

		while(activeFlag)
		{
			//delay & Control refresh rate at 1 Hz
			long now=System.currentTimeMillis();
			// Sleeps until the wall-clock second changes. At now=12345 it sleeps 1000-345+50=705
			// ms and wakes at 13050, 50 ms into the next second.
			while(now/1000==start/1000)
			{
				long timeslice = 1000-(now%1000)+50L;
				
				try		//sleep until next second starts
				{
					Thread.sleep(timeslice);
				}catch(Exception e) {}
				
				now=System.currentTimeMillis();
			}
			start = now;
			//end of delay

			//first, build and send the request
			int returnCode = myNetwork.buildRequest(out);
			
			// Data is read only when the request returns a positive code. Zero skips the read
			// without stopping the loop.
			if(returnCode>0)
			//second, receive and handle the data
			returnCode = myNetwork.receiveData(in);

			// A negative code ends the loop only while it is still active. After stopUpdates the
			// loop condition ends it instead.
			if(activeFlag && returnCode<0)	//a problem occured, close the connection
			{
				System.err.println("OPNetwork: IOException " + activeFlag + " " + returnCode);
				break;
			}
		}
		
		// close the streams and the socket
		try
		{
			out.close();
			in.close();
			socket.close();
		}catch(IOException e){
			in = null;
			out = null;
			socket = null;
		}
		activeFlag = false;

		System.err.println("Refresher Stopped");	
	}
}
