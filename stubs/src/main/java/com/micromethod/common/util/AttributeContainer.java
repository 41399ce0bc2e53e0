// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named attributes, and format, which replaces each ${name} with that attribute's value.
 */
public class AttributeContainer
{
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

  private final Map<String, Object> _attributes = new HashMap<String, Object>();

  public AttributeContainer()
  {
  }

  public AttributeContainer(Map<String, Object> attributes)
  {
    setAttributes(attributes);
  }

  public synchronized Map<String, Object> getAttributes()
  {
    return new HashMap<String, Object>(_attributes);
  }

  public synchronized void setAttributes(Map<String, Object> attributes)
  {
    if (attributes != null)
    {
      _attributes.putAll(attributes);
    }
  }

  public synchronized String getAttribute(String name)
  {
    Object value = _attributes.get(name);
    return value == null ? null : String.valueOf(value);
  }

  public synchronized void setAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public synchronized void removeAttribute(String name)
  {
    _attributes.remove(name);
  }

  public synchronized void clearAttributes()
  {
    _attributes.clear();
  }

  public String format(String text)
  {
    if (text == null)
    {
      return null;
    }
    Matcher m = VARIABLE.matcher(text);
    StringBuffer buffer = new StringBuffer();
    while (m.find())
    {
      String value = getAttribute(m.group(1));
      m.appendReplacement(buffer, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(buffer);
    return buffer.toString();
  }

  public String[] format(String[] texts)
  {
    if (texts == null)
    {
      return null;
    }
    String[] retval = new String[texts.length];
    for (int i = 0; i < texts.length; i++)
    {
      retval[i] = format(texts[i]);
    }
    return retval;
  }
}
