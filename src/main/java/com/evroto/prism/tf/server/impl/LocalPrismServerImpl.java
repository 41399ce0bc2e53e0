/*
 * Runs a local Prism install as an application server and a media server, chosen by MODE. start
 * clears leftover processes, empties the log directory, builds the environment and launches each
 * wanted server asynchronously. It then polls the log files every 5 s for ready or failure phrases
 * until a timeout. A failed start kills the processes, archives the logs and throws. stop asks
 * each process to quit, polls until the processes are gone, kills them on timeout, destroys the
 * executors and archives the logs. The executor fields carry state from start to stop, and
 * _running guards against a double start or stop.
 */
package com.evroto.prism.tf.server.impl;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.Button;
import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.OSUtils;
import com.micromethod.common.util.exec.DefaultExecutor;
import com.micromethod.common.util.exec.ExecuteException;
import com.micromethod.common.util.exec.ExecuteResultHandler;
import com.micromethod.common.util.exec.PumpStreamHandler;
import com.micromethod.common.util.io.output.MockOutputStream;
import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.ConfigurationItems.PrismMode;
import com.evroto.prism.tf.server.PrismServer;
import com.evroto.prism.tf.server.Server;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalPrismServerImpl extends LocalPrismServerBase implements PrismServer
{
	private static final Logger log = Logger.getLogger( LocalPrismServerImpl.class );

	/**
	 * Created on each start that wants the application server, and destroyed and nulled by a
	 * failed start or by stop.
	 */
	protected DefaultExecutor _asExecutor;

	protected DefaultExecutor _msExecutor;

	/**
	 * MODE is set to BOTH after the base constructor, so start launches both servers unless the
	 * mode is changed later.
	 */
	public LocalPrismServerImpl( String home, Map<String, Object> attributes )
	{
		super( home, attributes );
		set( ConfigurationItems.MODE, ConfigurationItems.PrismMode.BOTH );
	}

	public synchronized Server start( String description )
	{
		// Result, report and description are reset so they describe only this run.
		if( _running )
			throw new IllegalStateException( "Already startup." );

		_description = description;
		_result = null;
		_report = null;

	    // check whether the media server already startup
        String id = OSUtils.findProcess( getMSKeywords() );
        // Leftover processes from an earlier run are killed, with the vxlaunch wrapper killed
        // before the server it launched.
        if ( id != null )
        {
            log.warn( "The media server[" + id + "]already startup, will kill it" );
            OSUtils.killProcess( OSUtils.findProcess( getMSVxlKeywords() ) );
            OSUtils.killProcess( OSUtils.findProcess( getMSKeywords() ) );
        }
        // check whether the application server already startup
		id = OSUtils.findProcess( getASKeywords() );
		if( id != null )
		{
		    log.warn( "The application server[" + id + "]already startup, will kill it" );
		    OSUtils.killProcess( OSUtils.findProcess( getASVxlKeywords() ) );
			OSUtils.killProcess( OSUtils.findProcess( getASKeywords() ) );
		}

		log.info( "Starting: Prism[" + getVersion() + "]" + " @ " + getHome() );

		submit();

		// Emptying the log directory keeps the readiness checks below from matching phrases
		// written by an earlier run.
		Assert.isTrue( FileUtils.createAndClear( new File( getLogHome() ) ) );

		Map<String, String> variables = (Map<String, String>)get( ConfigurationItems.ENV_VARS );

		// When SYSTEM_ENV_VARS is on (the default), system variables are merged in. They override
		// configured entries with the same name, and putAll modifies the configured map in place.
		if( get( ConfigurationItems.SYSTEM_ENV_VARS, true ) )
		{
			if( variables == null )
			{
				variables = new HashMap<String, String>( System.getenv() );
			}
			else
			{
				variables.putAll( System.getenv() );
			}
		}
		if( variables == null )
		{
			variables = new HashMap<String, String>();
		}
		// If neither source sets JAVA_HOME, it defaults to the java.home of the running JVM.
		if( !variables.containsKey( "JAVA_HOME" ) )
		{
			variables.put( "JAVA_HOME", System.getProperty( "java.home" ) );
		}
		
		boolean wantMS = false;
        boolean wantAS = false;
		PrismMode mode = (PrismMode)get( ConfigurationItems.MODE );
        if ( mode == PrismMode.BOTH || mode == PrismMode.APP_SERVER )
        {
            wantAS = true;
        }
        if ( mode == PrismMode.BOTH || mode == PrismMode.MEDIA_SERVER )
        {
            wantMS = true;
        }

		// Whether a process completes or fails, the handler presses the same button, and the wait
		// loop treats that as a failed start.
		final Button button = new Button();

		ExecuteResultHandler handler = new ExecuteResultHandler()
		{
			@Override
			public void onProcessFailed( ExecuteException e )
			{
				button.down();
			}

			@Override
			public void onProcessComplete( int exitValue )
			{
				button.down();
			}
		};
		
		// startup the application server
		if ( wantAS )
		{
		    _asExecutor = new DefaultExecutor();
		    _asExecutor.setStreamHandler( new PumpStreamHandler( MockOutputStream.NULL_OUTPUT_STREAM ) );
		    _asExecutor.setWorkingDirectory( new File( getBasePath(), "bin" ) );
		    // A launch exception is only logged, so the loop below then runs until another signal
		    // ends it or the timeout passes.
		    try
	        {
                _asExecutor.executeAsync( getSIPMethodStartupCmd(), variables, handler );
            }
	        catch ( Throwable e )
	        {
	            log.error( "Cannot execuate application server.", e );
	        }
		}

		// startup the media server
		if ( wantMS )
		{
		    _msExecutor = new DefaultExecutor();
		    _msExecutor.setStreamHandler( new PumpStreamHandler( MockOutputStream.NULL_OUTPUT_STREAM ) );
	        _msExecutor.setWorkingDirectory( new File( getBasePath(), "bin" ) );
	        try
	        {
                _msExecutor.executeAsync( getVCSStartupCmd(), variables, handler );
            }
	        catch ( Throwable e )
	        {
	            log.error( "Cannot execuate media server.", e );
	        }
		}

		boolean ok = false;
		// A server that is not wanted counts as ready from the start, so the loop waits only for
		// the wanted ones.
		boolean asReady = !wantAS;
        boolean msReady = !wantMS;
		Object lock = new Object();

		// The default timeout is 300000 ms (5 minutes). No code notifies this lock, so each wait
		// is a 5 s sleep, which gives about 60 checks.
		int timeout = get( ConfigurationItems.PRISM_STARTUP_TIMEOUT, 300000 );
		long begin = System.currentTimeMillis();
		while( System.currentTimeMillis() - begin < timeout )
		{
			synchronized( lock )
			{
				try
				{
					lock.wait( 5000 );
				}
				catch( InterruptedException e )
				{
					log.warn( "", e );
				}
			}

			if( button.isDown() )
				break;
			
			if ( wantAS && !asReady )
			{
			    // Any shutdown or wrapper-error phrase in sipmethod.log ends the wait as a
			    // failure, even if startup phrases appeared as well.
			    if( FileUtils.hasKeywords( getLogHome() + File.separator + "sipmethod.log", false, false, new String[] {
	                    "#LAUNCHER#: Evroto Prism Application Server is shut down",
	                    "wrapper  | <-- Wrapper Stopped",
	                    " WrapperSimpleApp: Encountered an error running main" } ) )
				{
					ok = false;
					break;
				}
	
				asReady = FileUtils.hasKeywords( getLogHome() + File.separator + "sipmethod.log", false, false,
				        new String[] { "#LAUNCHER#: Evroto Prism Application Server is started up", "#KERNEL#: All modules are started" } );
			}
			
			if ( wantMS && !msReady )
			{
			    // Media-server readiness is read from the *.txt files under the vcs log directory.
			    msReady = FileUtils.hasKeywords( getLogHome() + File.separator + "vcs", "*.txt", false, false, new String[] {
	                    "system running: ========== Prism:", "MRCP server running", "MRCP::TCP/TCPServer: Listening on" } );
			}

			if( asReady && msReady )
			{
				ok = true;
				break;
			}
		}

		if( ok )
		{
			_running = true;

			log.info( "Started: Prism[" + getVersion() + "]" + " @ " + new Date() + ", Application Server["
			        + OSUtils.findProcess( getASKeywords() ) + "]" + ", Media Server[" + OSUtils.findProcess( getMSKeywords() ) + "]" );

			return this;
		}
		else
		{
		    // Each executor was created whenever its server was wanted, so it is non-null here.
		    // _result holds the archived log location named in the exception.
		    if ( wantMS )
	        {
	            OSUtils.killProcess( OSUtils.findProcess( getMSVxlKeywords() ) );
	            OSUtils.killProcess( OSUtils.findProcess( getMSKeywords() ) );
	            _msExecutor.destroy();
	            _msExecutor = null;
	        }
            if ( wantAS )
            {
    		    OSUtils.killProcess( OSUtils.findProcess( getASVxlKeywords() ) );
        		OSUtils.killProcess( OSUtils.findProcess( getASKeywords() ) );
        		_asExecutor.destroy();
                _asExecutor = null;
            }

		    _result = archiveLog( getLogHome(), getBasePath(), _description );

			log.error( "Failed: please check the logs[" + _result + "] for the details." );
			throw new RuntimeException( "Failed: please check the logs[" + _result + "] for the details." );
		}
	}

	public synchronized Server stop()
	{
		if( !_running )
			throw new IllegalStateException( "Already shutdown." );

		log.info( "Stopping: Prism[" + getVersion() + "]" + " @ " + new Date() );

		getLastReport();

		_running = false;

		// stop the media server
		String pidMS = OSUtils.findProcess( getMSKeywords() );
		// Only processes found here are asked to quit. A server with no PID counts as already
		// done.
		if ( pidMS != null )
        {
            if ( log.isDebugEnabled() )
            {
                log.debug("The PID of media server is " + pidMS );
            }
            OSUtils.quitProcess( pidMS );
        }

		// stop the application server
		String pidAS = OSUtils.findProcess( getASKeywords() );
		if ( pidAS != null )
		{
	        if ( log.isDebugEnabled() )
	        {
	            log.debug( "The PID of application server is " + pidAS );
	        }
			OSUtils.quitProcess( pidAS );
		}

		boolean ok = false;
		Object lock = new Object();
		boolean asDone = ( pidAS == null );
        boolean msDone = ( pidMS == null );
        
		// The default timeout is 180000 ms (3 minutes). A server counts as done only when both its
		// own process and its vxlaunch wrapper are gone.
		int timeout = get( ConfigurationItems.PRISM_SHUTDOWN_TIMEOUT, 180000 );
		long begin = System.currentTimeMillis();
		
		while ( System.currentTimeMillis() - begin < timeout )
		{
			synchronized( lock )
			{
				try
				{
					lock.wait( 5000 );
				}
				catch( InterruptedException e )
				{
					log.warn( "", e );
				}
			}
            
            if ( !msDone && OSUtils.findProcess( getMSKeywords() ) == null && OSUtils.findProcess( getMSVxlKeywords() ) == null )
            {
                msDone = true;
            }
			
			if ( !asDone && OSUtils.findProcess( getASKeywords() ) == null && OSUtils.findProcess( getASVxlKeywords() ) == null )
			{
			    asDone = true;
			}
			
			if ( msDone && asDone )
			{
			    ok = true;
			    break;
			}
		}
		
		// After a timeout, only servers that had a PID at the start of stop are force-killed.
		if( !ok )
		{
		    if ( pidMS != null )
		    {
                OSUtils.killProcess( OSUtils.findProcess( getMSVxlKeywords() ) );
                OSUtils.killProcess( OSUtils.findProcess( getMSKeywords() ) );
            }
            if ( pidAS != null )
            {
    			OSUtils.killProcess( OSUtils.findProcess( getASVxlKeywords() ) );
    			OSUtils.killProcess( OSUtils.findProcess( getASKeywords() ) );
            }
		}

		// The null checks are needed because MODE may have skipped a server, or a failed start may
		// have cleared its executor.
		if ( _msExecutor != null )
		{
		    _msExecutor.destroy();
	        _msExecutor = null;
		}
		if ( _asExecutor != null )
		{
		    _asExecutor.destroy();
	        _asExecutor = null;
		}

		_result = archiveLog( getLogHome(), getBasePath(), _description );

		log.info( "Stopped: Prism[" + getVersion() + "]" + " @ " + new Date() + ", " + _result );

		return this;
	}

	public void uninstall()
	{
		// Nothing happens unless the server is marked deletable. stop throws if the server is not
		// running, and in that case nothing is deleted.
		if( !isCanBeDeleted() )
			return;

		stop();

		try
		{
			// After a fixed 5 s pause, the last results are cleared and the whole base path is
			// deleted.
			Thread.sleep( 5000 );
		}
		catch( InterruptedException e )
		{
			e.printStackTrace();
		}

		_report = null;
		_result = null;

		_fmgr.delete( getBasePath() );
	}
}
