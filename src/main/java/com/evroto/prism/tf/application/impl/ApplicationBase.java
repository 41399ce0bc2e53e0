/*
 * Holds an application's name and a mutable attribute container, and bases identity on the name
 * alone. Two Application objects with equal names are equal and hash alike, whatever their
 * concrete classes. Attribute methods delegate to the container and return this, so calls can be
 * chained.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.AttributeContainer;
import com.evroto.prism.tf.application.Application;

import java.util.Map;

public abstract class ApplicationBase implements Application {

  protected String _name;

  /**
   * Shared with subclasses, which use it to format paths and to locate temp directories.
   */
  protected AttributeContainer _container = new AttributeContainer();

  protected ApplicationBase(final String name) {
    this(name, null);
  }

  protected ApplicationBase(final String name, final Map<String, Object> attributes) {
    _name = name;
    // Checked after the assignment; hashCode and equals dereference the name, so it must not be
    // null.
    Assert.notNull(name);
    if (attributes != null) {
      _container.setAttributes(attributes);
    }
  }

  @Override
  public String getName() {
    return _name;
  }

  public Application clearAttributes() {
    _container.clearAttributes();
    return this;
  }

  @Override
  public String getAttribute(final String name) {
    return _container.getAttribute(name);
  }

  @Override
  public Application removeAttribute(final String name) {
    _container.removeAttribute(name);
    return this;
  }

  @Override
  public Application setAttribute(final String name, final Object value) {
    _container.setAttribute(name, value);
    return this;
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Application && ((Application) o).getName().equals(getName())) {
      return true;
    }
    return false;
  }

  public String toString() {
    return "Application[" + getName() + "]";
  }
}
