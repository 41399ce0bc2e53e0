/*
 * Describes one named configuration setting: its name, the type of value it expects, a category,
 * and an optional note. Identity rests on the name alone, because hashCode and equals both compare
 * names, so two items with the same name but different types are equal. toString reports only the
 * fields marked as string parts, which are the name and the type.
 */
package com.evroto.prism.tf;

import com.micromethod.common.util.CodeUtils;
import com.micromethod.common.util.annotation.StringPart;

public class ConfigurationItem
{

  public static enum Attr
  {
    XML, PROP, VALUE, SECT, OTHER 
  }

  @StringPart
  private String _name;

  @StringPart
  private Class _type;

  private Attr _attr;

  private String _note;

  public ConfigurationItem(String name, Class type, Attr attr)
  {
    this(name, type, attr, null);
  }
  
  public ConfigurationItem(String name, Class type, Attr attr, String note)
  {
    // Name and type are required because hashCode, equals and toString read them; attr and note
    // may be null.
    if(name == null || type == null) throw new IllegalArgumentException();
    _name = name;
    _type = type;
    _attr = attr;
    _note = note;
  }

  public String getName()
  {
    return _name;
  }
  
  public String getNote()
  {
    return _note;
  }

  public Class getType()
  {
    return _type;
  }

  public Attr getAttr()
  {
    return _attr;
  }

  public int hashCode()
  {
    return _name.hashCode();
  }

  public boolean equals(Object o)
  {
    if(o == this) return true;
    if(o instanceof ConfigurationItem && ((ConfigurationItem) o).getName().equals(getName())) return true;
    return false;
  }
  
  public String toString()
  {
    return CodeUtils.toStringByAnnotation(this);
  }

}
