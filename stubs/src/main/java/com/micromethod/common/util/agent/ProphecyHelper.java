// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to vxlaunch over HTTP: GET http://host:port/&lt;action&gt;?&lt;params joined by &amp;&gt;.
 * The answer holds one line per service, "&lt;service&gt;=&lt;word&gt;": for status a word such
 * as Running, pending or Stopped; for an action "success", or "failure" with a reason.
 */
public class ProphecyHelper
{
  /**
   * The body of the answer, or null when nothing answers.
   */
  public static String invokeVxLaunch(String host, int port, String action, String[] params)
  {
    try
    {
      HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + port + "/" + action + "?" + String.join("&", params)).openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(60000);
      InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
      try (InputStream body = in)
      {
        return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * The word given for the service; IOException when the answer names no such service.
   */
  public static String parseStatusResult(String result, String service) throws IOException
  {
    BufferedReader reader = new BufferedReader(new StringReader(result));
    for (String line = reader.readLine(); line != null; line = reader.readLine())
    {
      int equals = line.indexOf('=');
      if (equals > 0 && line.substring(0, equals).trim().equals(service))
      {
        return line.substring(equals + 1).trim();
      }
    }
    throw new IOException("No status of " + service + " in: " + result);
  }

  public static boolean isActionSuccessful(String result, String action, String service) throws IOException
  {
    return parseStatusResult(result, service).startsWith("success");
  }
}
