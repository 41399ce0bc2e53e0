package com.evroto.prism.tf.application;

/**
 * A named application with string-keyed attributes. Mutators return an Application, so calls can
 * be chained.
 */
public interface Application {
  String getName();

  Application setAttribute(String name, Object value);

  String getAttribute(String name);

  Application removeAttribute(String name);

  Application clearAttributes();
}
