/*
 * Declares a Server that can also deploy, redeploy and undeploy applications, submit, back up and
 * roll back its setup, and uninstall itself.
 */
package com.evroto.prism.tf.server;

import com.evroto.prism.tf.application.Application;

public interface PrismServer extends Server
{
    PrismServer deploy( Application app );

    PrismServer redeploy( Application app );

	PrismServer undeploy( String name );

	PrismServer undeployAll();

	PrismServer submit();

	PrismServer backup();

	PrismServer rollback();

	PrismServer setCanBeDeleted( boolean canBeDeleted );

	void uninstall();
}
