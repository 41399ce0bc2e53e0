/*
 * Holds the launch settings for one sipp process (install directory, local address and port,
 * transport), which platform subclasses turn into a command, start, stop and read output from. The
 * local address and port get defaults from NetworkUtils when the object is built, and the setters
 * must be called before run for their values to reach the command. The inner Handler passes the
 * exit value or failure back to the owning SippSimulator.
 */
package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.exec.DefaultExecutor;
import com.micromethod.common.util.exec.ExecuteException;
import com.micromethod.common.util.exec.ExecuteResultHandler;

import java.io.File;

public abstract class SippSimulatorDelegate 
{
	protected String _path = null;	
		
	protected String _ip = NetworkUtils.getPreferLoopbackAddress();
	
	protected int _port = NetworkUtils.getFreePort();
	
	protected SippSimulator.Transport _transport = null;
			
	protected DefaultExecutor _executor = null;	
	
	protected SippSimulator _simulator = null;
	
	
	public SippSimulatorDelegate(SippSimulator simulator)
	{
		_simulator = simulator;
	}
		
	protected abstract void run(String destIP, int destPort, int cps, int number, Scenario scenario);
			
	protected abstract void quit();

	protected abstract String getOutput(Scenario scenario);
			
	protected void setPath(String path)
	{
		_path = path;
	}
	
	protected String getPath()
	{
		return _path;
	}
	
	protected void setLocalAddress(String address)
	{
		_ip = address;
	}
		
	protected void setLocalPort(int port)
	{
		_port = port;
	}
	
	protected void setTransport(SippSimulator.Transport transport)
	{
		_transport = transport;
	}
	
	protected String createExec()
	{
		// With no path set, the bare name sipp is returned for the system to locate.
		return _path != null ? 
				_path + File.separator + "sipp" : "sipp";
	}
	
	protected class Handler implements ExecuteResultHandler
	{
		public void onProcessComplete(int exitValue)
		{
			_simulator.processExit(exitValue);
		}
		
		public void onProcessFailed(ExecuteException e)
		{
			_simulator.processExit(e);		
		}
	}
}
