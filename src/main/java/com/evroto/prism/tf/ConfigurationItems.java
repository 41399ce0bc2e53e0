/*
 * Holds the fixed set of configuration items as shared constants, each pairing a lookup name with
 * the value type and category it expects. XML and PROP items carry a file name in their note, and
 * SECT items carry a section name. VALUE and OTHER items are built with the three-argument
 * constructor, so their note is null. Because items compare by name, each constant's name string,
 * not its field name, decides which item it equals.
 */
package com.evroto.prism.tf;

import com.evroto.prism.tf.ConfigurationItem.Attr;

import java.util.Map;

public class ConfigurationItems
{

  /**
   * Value type of the MODE item below.
   */
  public enum PrismMode
  {
    APP_SERVER, MEDIA_SERVER, BOTH
  }

  public ConfigurationItems() {}
  
  public static final ConfigurationItem SIPMETHOD_CONFIG = new ConfigurationItem(
      "SIPMETHOD_CONFIG", String.class, Attr.XML, "sipmethod.xml");

  public static final ConfigurationItem SIPMETHOD_ENV = new ConfigurationItem(
      "SIPMETHOD_ENV", String.class, Attr.PROP, "sipenv.properties");

  public static final ConfigurationItem VCS_CONFIG = new ConfigurationItem(
      "VCS_CONFIG", String.class, Attr.XML, "config.xml");

  public static final ConfigurationItem VXLAUNCHER_CONFIG = new ConfigurationItem(
      "VXLAUNCHER_CONFIG", String.class, Attr.XML, "vxlaunch.xml");

  /**
   * The name string matches the field name exactly, so any lookup by name must use this same
   * spelling.
   */
  public static final ConfigurationItem LICESNE_CONFIG = new ConfigurationItem(
      "LICESNE_CONFIG", String.class, Attr.XML, "license.xml");

  /**
   * Built with the three-argument constructor, so getNote returns null for this port item.
   */
  public static final ConfigurationItem SIPMETHOD_LICENSE_PORT = new ConfigurationItem(
      "SIPMETHOD_LICENSE_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem SIPMETHOD_LOGGING_CONFIG = new ConfigurationItem(
      "SIPMETHOD_LOGGING_CONFIG", String.class, Attr.PROP, "log4j.properties");
  
  public static final ConfigurationItem SIPMETHOD_LOGGING_LEVEL = new ConfigurationItem(
      "SIPMETHOD_LOGGING_LEVEL", String.class, Attr.VALUE);
  
  /**
   * For SECT items the note names a section; this one is typed as a single String.
   */
  public static final ConfigurationItem SIPMETHOD_CONFIG_CLUSTER = new ConfigurationItem(
      "SIPMETHOD_CONFIG_CLUSTER", String.class, Attr.SECT, "Cluster");

  public static final ConfigurationItem SIPMETHOD_CONFIG_MEDIACTRL = new ConfigurationItem(
      "SIPMETHOD_CONFIG_MEDIACTRL", String.class, Attr.SECT, "MediaControl");
  
  /**
   * Realm and network access point sections are typed String[], unlike the other sections, which
   * are single Strings.
   */
  public static final ConfigurationItem SIPMETHOD_CONFIG_REALM = new ConfigurationItem(
      "SIPMETHOD_CONFIG_REALM", String[].class, Attr.SECT, "Realm");
  
  public static final ConfigurationItem SIPMETHOD_CONFIG_NAP = new ConfigurationItem(
      "SIPMETHOD_CONFIG_NAP", String[].class, Attr.SECT, "NetworkAccessPoint");
  
  public static final ConfigurationItem SIPMETHOD_CONFIG_SIP = new ConfigurationItem(
      "SIPMETHOD_CONFIG_SIP", String.class, Attr.SECT, "SIP");

  public static final ConfigurationItem SIPMETHOD_CONFIG_HTTP = new ConfigurationItem(
      "SIPMETHOD_CONFIG_HTTP", String.class, Attr.SECT, "HTTP");

  public static final ConfigurationItem SIPMETHOD_CONFIG_XMPP = new ConfigurationItem(
      "SIPMETHOD_CONFIG_XMPP", String.class, Attr.SECT, "XMPP");
  
  public static final ConfigurationItem SIPMETHOD_CONFIG_CONTAINER = new ConfigurationItem(
      "SIPMETHOD_CONFIG_CONTAINER", String.class, Attr.SECT, "Container");
  
  /**
   * The name string here is SIPMETHOD_RMICTRL_PORT rather than the field name, and equality and
   * hashing use that string.
   */
  public static final ConfigurationItem RMICTRL_PORT = new ConfigurationItem(
      "SIPMETHOD_RMICTRL_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem SIP_PORT = new ConfigurationItem(
      "SIP_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem HTTP_PORT = new ConfigurationItem(
      "HTTP_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem XMPP_SERVER_PORT = new ConfigurationItem(
      "XMPP_SERVER_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem XMPP_CLIENT_PORT = new ConfigurationItem(
      "XMPP_CLIENT_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem RTP_BASE_PORT = new ConfigurationItem(
      "RTP_BASE_PORT", Integer.class, Attr.VALUE);

  public static final ConfigurationItem MRCP_PORT = new ConfigurationItem(
      "MRCP_PORT", Integer.class, Attr.VALUE);

  /**
   * This is the only item typed PrismMode, so its value is one of APP_SERVER, MEDIA_SERVER or
   * BOTH.
   */
  public static final ConfigurationItem MODE = new ConfigurationItem("MODE",
      PrismMode.class, Attr.OTHER);

  public static final ConfigurationItem SIPMETHOD_STARTUP_CMD = new ConfigurationItem(
      "SIPMETHOD_STARTUP_CMD", String.class, Attr.OTHER);

  public static final ConfigurationItem VCS_STARTUP_CMD = new ConfigurationItem(
      "VCS_STARTUP_CMD", String.class, Attr.OTHER);

  /**
   * Typed as a raw Map, so no key or value types are recorded for these variables.
   */
  public static final ConfigurationItem ENV_VARS = new ConfigurationItem(
      "ENV_VARS", Map.class, Attr.OTHER);

  public static final ConfigurationItem SYSTEM_ENV_VARS = new ConfigurationItem(
      "SYSTEM_ENV_VARS", Boolean.class, Attr.OTHER);

  /**
   * Startup and shutdown timeouts are Integer items in the OTHER category, and no unit is recorded
   * here.
   */
  public static final ConfigurationItem PRISM_STARTUP_TIMEOUT = new ConfigurationItem(
      "PRISM_STARTUP_TIMEOUT", Integer.class, Attr.OTHER);
  
  public static final ConfigurationItem PRISM_SHUTDOWN_TIMEOUT = new ConfigurationItem(
      "PRISM_SHUTDOWN_TIMEOUT", Integer.class, Attr.OTHER);
  

}
