package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.OSUtils;
import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.exec.CommandLine;
import com.micromethod.common.util.exec.DefaultExecutor;
import com.micromethod.common.util.exec.PumpStreamHandler;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

public class UNIXSippSimulatorDelegate extends SippSimulatorDelegate
{
	protected int _pid;
		
		
	UNIXSippSimulatorDelegate(SippSimulator s)
	{
		super(s);
	}
	
	public String toString()
	{
		return String.valueOf(_pid);
	}
			
	protected void run(String destIP, int destPort, int cps, int number, Scenario scenario)
	{	
		CommandLine command = this.createCommandLine(destIP, destPort, cps, number, scenario);
	
		PumpStreamHandler.DefaultOutputStream os = new PumpStreamHandler.DefaultOutputStream();
							
		_executor = new DefaultExecutor();
		// Exit codes 0, 1, 97 and 99 count as normal completion of the launch.
		_executor.setExitValues(new int[]{0, 1, 97, 99});
		// Stdout and stderr share one buffer, which is then searched for the PID marker.
		_executor.setStreamHandler(new PumpStreamHandler(os, os));
		_executor.setWorkingDirectory(new File(this.getPath()));
		
		try 
		{
			_executor.execute(command);			
		} 
		catch (Throwable t) 
		{
			// Any launch failure, including an exit code not listed above, is rethrown as
			// IllegalArgumentException.
			throw new IllegalArgumentException(t);
		}
		
		// A missing marker gives -1, so checkProc fails and run throws.
		_pid = this.parseBgPID(StringUtils.trim(os.getOutput()));
		
		os.close();
		
		if(!this.checkProc(String.valueOf(_pid)))
		{
			throw new IllegalArgumentException("Proc[" + _pid + "] can be created.");
		}
	}
			
	protected void quit()
	{
		// Clears the executor afterwards, so quit needs a successful run before each call.
		OSUtils.postSignal(String.valueOf(_pid), "SIGUSR1");		
		
		// sipp writes out what it holds of a screen dump when it exits, so quit waits up to five
		// seconds for that.
		waitUntil(50, () -> !this.checkProc(String.valueOf(_pid)));
		
		_executor.destroy();
		_executor = null;
	}
		
	protected String getOutput(Scenario scenario)
	{
		// _pid is 0 before any run, so no signal is sent then.
		if(_pid > 0)
		{
			File screen = null;
			
			if(scenario instanceof SippEmbeddedScenario)
			{
				// Screen log name is scenario name, pid and suffix, e.g. "uac" with pid 4321 gives
				// uac_4321_screen.log.
				screen = new File(_path == null ? "." : _path, ((SippEmbeddedScenario) scenario).getName() + "_" + _pid + "_screen.log");		
			}
			else if(scenario instanceof SippScenario)
			{												
				// sipp writes it in its working directory, named after the scenario file.
				screen = new File(_path == null ? "." : _path, scenario.getName() + "_" + _pid + "_screen.log");
			}
									
			// The signal goes out before the file check; sipp writes the dump it triggers a moment
			// later, in blocks, so the check waits up to two seconds for its first block.
			OSUtils.postSignal(String.valueOf(_pid), "SIGUSR2");
			
			final File dump = screen;
		
			// An empty dump is still in sipp's buffer: it is left in place and null is returned.
			if(waitUntil(20, () -> FileUtils.isValidReadableFile(dump) && dump.length() > 0))
			{
				try 
				{
					StringBuffer buffer = new StringBuffer();					
					buffer.append("\r\n").append(screen.getAbsolutePath()).append("\r\n");
					
					for(String line : com.micromethod.common.util.io.FileUtils.readLines(screen))
					{
						// Only lines before the first "Repartition 1 Screen" header are kept.
						if(line.contains("Repartition 1 Screen"))
						{
							break;
						}
						
						buffer.append(line).append("\r\n");
					}
									
					// Deleted after reading, so the next call sees only a new dump.
					FileUtils.delete(screen);
					return buffer.toString();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}	
			}
		}	
		
		return null;
	}
	
	private CommandLine createCommandLine(String destIP, int destPort, int cps, int number, Scenario scenario)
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
	
		// These two flags are always appended, whatever the caller passes.
		buffer.append(" -bg");
		buffer.append(" -nostdin");
		
		return CommandLine.parse(buffer.toString());		
	}
			
	/**
	 * Reads the digits between "PID=[" and the next "]", e.g. "PID=[4321]" gives 4321; returns -1
	 * if either marker is missing.
	 */
	private int parseBgPID(String output)
	{
		String s = output;		
		
		int index = s.indexOf("PID=[");
		
		if(index < 0)
		{
			return -1;
		}
		
		s = s.substring(index + 5);
		
		index = s.indexOf("]");
					
		if(index < 0)
		{
			return -1;
		}
	
		s = s.substring(0, index);
	
		try
		{
			return Integer.parseInt(s);
		}
		catch(Throwable t)
		{
			throw new IllegalArgumentException("The output is " + output, t);
		}		
	}
	
	/**
	 * Checks the condition every 100 ms until it holds or checks pauses have passed, and returns
	 * its last value.
	 */
	private static boolean waitUntil(int checks, BooleanSupplier condition)
	{
		for(int i = 0; i < checks && !condition.getAsBoolean(); i++)
		{
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				break;
			}
		}
		
		return condition.getAsBoolean();
	}
	
	private boolean checkProc(String pid)
	{
		// True only when the lookup returns exactly this pid.
		String p = OSUtils.findProcess(new String[]{"sipp", pid});
		
		if(p == null || !p.equals(pid))
		{
			return false;
		}
				
		return true;
	}
			
}
