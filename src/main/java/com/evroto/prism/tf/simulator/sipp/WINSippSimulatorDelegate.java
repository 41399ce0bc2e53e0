/*
 * Windows variant of the sipp delegate: it builds a command line and stops a process, but starting
 * one and reading its output throw UnsupportedOperationException.
 */
package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.exec.CommandLine;

public class WINSippSimulatorDelegate extends SippSimulatorDelegate
{	
	private int _ctrlPort = NetworkUtils.getFreePort();
		
	
	WINSippSimulatorDelegate(SippSimulator s)
	{
		super(s);
	}
		
	protected void run(String destIP, int destPort, int cps, int number, Scenario scenario)
	{
		throw new UnsupportedOperationException();
	}
		
	protected void quit()
	{
		// Sends the single byte q to the control port that the command line passes as -cp; it goes
		// to the loopback address, not to _ip.
		NetworkUtils.sendPacket("q".getBytes(), NetworkUtils.getPreferLoopbackAddress(), _ctrlPort);
	}
		
	protected String getOutput(Scenario scenario)
	{
		throw new UnsupportedOperationException();
	}
	
	protected CommandLine createCommandLine(String destIP, int destPort, int cps, int number, Scenario scenario)
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(createExec());
		
		if(destIP != null)
		{
			buffer.append(" ").append(destIP);
		}
		
		if(destPort > 0)
		{
			buffer.append(":").append(destPort);
		}
								
		buffer.append(scenario.getCommandLine());
		
		if(cps > 0)
		{
			buffer.append(" -r ").append(cps);
		}
				
		// The control port is always passed, unlike the optional flags: cps 10 and number 100 give
		// -r 10 -cp <port> -m 100, while zero for either leaves its flag out.
		buffer.append(" -cp ").append(_ctrlPort);
		
		if(number > 0)
		{
			buffer.append(" -m ").append(number);
		}
		
		if(_port > 0)
		{
			buffer.append(" -p ").append(_port);
		}
			
		if(_ip != null)
		{
			buffer.append(" -i ").append(_ip);
		}
		
		if(_transport != null)
		{
			buffer.append(" -t ").append(_transport);
		}
	
		buffer.append(" -bg");
		buffer.append(" -nostdin");
		
		return CommandLine.parse(buffer.toString());		

	}
}
