// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.agent;

import com.micromethod.common.util.jmx.ObjectNameFactory;

import javax.management.ObjectName;

/**
 * Reads and edits the files of a Prism install; each method names the file it works on.
 */
public interface PrismAgentMBean
{
  ObjectName ONAME = ObjectNameFactory.create("com.micromethod.common.agent", "name=prism");

  String getVersion(String versionFile);

  void setSections(String sipmethodFile, String section, String[] fragments);

  void setRMIPort(String envFile, int port);

  int getRMIPort(String envFile, int defaultPort);

  String getRMIAddress(String envFile);

  void setLoggingLevel(String log4jFile, String level);

  void setSIPPort(String sipmethodFile, int port);

  void setHTTPPort(String sipmethodFile, int port);

  void setXMPPPort(String sipmethodFile, String type, int port);

  void setRTPBasePort(String configFile, int port);

  void setMRCPListenPort(String configFile, int port);

  void setWaveURI(String sipmethodFile, String configFile);

  void setLicense(String licenseFile, String launchFile, int port);
}
