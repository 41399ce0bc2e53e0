/*
 * Adds no members to Server and only names a separate server type.
 */
package com.evroto.prism.tf.server;

public interface ProphecyServer extends Server
{
}
