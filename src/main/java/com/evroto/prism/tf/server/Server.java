/*
 * Declares the contract for a controllable server. It covers named attributes and configuration
 * items, start and stop with an optional run description, and queries for version, home and the
 * last run's result, report and description.
 */
package com.evroto.prism.tf.server;

import com.evroto.prism.tf.ConfigurationItem;

public interface Server
{
    Server setAttribute( String name, Object value );
    
    String getAttribute( String name );
    
    Server removeAttribute( String name );
    
    Server clearAttributes();
	
	Server set( ConfigurationItem item, Object value );

	String getVersion();

	String getHome();

	Server start();

	Server start( String description );

	Server stop();

	boolean isRunning();

	String getLastResult();

	String getLastReport();

	String getLastDescription();
}
