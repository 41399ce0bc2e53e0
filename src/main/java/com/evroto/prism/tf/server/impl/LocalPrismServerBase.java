/*
 * Adds local-filesystem behaviour to PrismServerBase for a Prism install whose base path is its
 * home directory. The constructor creates a PrismAgent and a FileManager, then reads the version
 * once from getVersionFile(). deploy places the application's files under the server before
 * handing it to the base class. The keyword arrays identify the launcher, application-server and
 * media-server processes so a subclass can find or kill them. The two command builders return a
 * configured startup command, or fall back to the bundled prism script.
 */
package com.evroto.prism.tf.server.impl;

import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.OSUtils;
import com.micromethod.common.util.agent.PrismAgent;
import com.micromethod.common.util.ctrl.FileManager;
import com.micromethod.common.util.exec.CommandLine;
import com.evroto.prism.tf.ConfigurationItem;
import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.application.Application;
import com.evroto.prism.tf.application.FileApplication;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.server.PrismServer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class LocalPrismServerBase extends PrismServerBase implements PrismServer
{
	protected LocalPrismServerBase( String home, Map<String, Object> attributes )
	{
		super( home, attributes );
		_agent = new PrismAgent();
		_fmgr = new FileManager();
		// _agent must be assigned before this line, because the version is read through it.
		_version = _agent.getVersion( getVersionFile() );
	}

	public synchronized PrismServer deploy( Application app )
	{
		// Validation runs before the casts below. Any application that is not a ServletApplication
		// is cast to FileApplication.
		checkApplication( app );
		
		if( app instanceof ServletApplication )
		{
			( (ServletApplication)app ).pack( ( (ServletApplication)app ).isEmbedded() ? getServerApplicationHome() : getApplicationHome() );
		}
		else
		{
			( (FileApplication)app ).getApplicationFile( getApplicationHome() );
		}
		
		// The base class sees the application only after its files are in place.
		return super.deploy( app );
	}

	@Override
	protected String getBasePath()
	{
		// Every keyword path and default command below is resolved against this home directory.
		return getHome();
	}

	protected String[] getVxlKeywords()
	{
		// The first element is the vxlaunch path and the second is the product-name flag.
		return new String[] { new File( getBasePath(), "lib" + File.separator + "/vxlaunch" ).getAbsolutePath(), "--product-name Prism " };
	}

	protected String[] getASVxlKeywords()
    {
        // Unlike getVxlKeywords, the path and the "run as" arguments form one string, which picks
        // out the launcher of the application server.
        return new String[] { new File( getBasePath(), "lib" + File.separator + "/vxlaunch" ).getAbsolutePath() + " run as --product-name Prism " };
    }
	
	protected String[] getMSVxlKeywords()
	{
		return new String[] { new File( getBasePath(), "lib" + File.separator + "/vxlaunch" ).getAbsolutePath() + " run ms --product-name Prism " };
	}
	
	protected String[] getASKeywords()
    {
        // A trailing separator is stripped first. For example, a home of "/opt/prism/" gives
        // "Dkernel.home=/opt/prism".
        return new String[] { "java", getBasePath().endsWith( File.separator ) ? "Dkernel.home=" + getBasePath().substring( 0, getBasePath().length() - 1 ) : "Dkernel.home=" + getBasePath(),
                "org.tanukisoftware.wrapper.WrapperSimpleApp com.micromethod.sipmethod.server.Launcher -start" };
    }

	protected String[] getMSKeywords()
	{
		// Picks out the VCS binary under bin, which is the media server process.
		return new String[] { new File( getBasePath(), "bin" + File.separator + "VCS" ).getAbsolutePath() + " --product-name Prism " };
	}

	protected CommandLine getSIPMethodStartupCmd()
	{
        String retval = _container.format( (String)get( ConfigurationItems.SIPMETHOD_STARTUP_CMD ) );
        // When formatting the configured command yields null, a default is built, for example
        // "/opt/prism/bin/prism.sh run as" on non-Windows hosts.
        if ( retval == null )
        {
            retval = getBasePath() + File.separator
                    + "bin" + File.separator + "prism." + ( OSUtils.isFamilyWindows() ? "bat" : "sh" ) + " run as";
        }
        return CommandLine.parse( retval );
	}

	protected CommandLine getVCSStartupCmd()
	{
		// TODO remove hard code
        String retval = _container.format( (String)get( ConfigurationItems.VCS_STARTUP_CMD ) );
        // This fallback uses the same script as the application server, but with "run ms".
        if ( retval == null )
        {
            retval = getBasePath() + File.separator
                    + "bin" + File.separator + "prism." + ( OSUtils.isFamilyWindows() ? "bat" : "sh" ) + " run ms";
        }
        return CommandLine.parse( retval );
	}

	protected void updateWholeXML( ConfigurationItem item ) throws IOException
	{
		// The item's formatted value becomes the entire content of the file named by
		// item.getNote() in the config home. The target path is formatted as well.
		String source = _container.format( (String)get( item ) );
		File target = new File( _container.format( getConfigHome() + File.separator + item.getNote() ) );
		FileUtils.setContent( target, source );
	}
}
