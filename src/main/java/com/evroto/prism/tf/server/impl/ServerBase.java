/*
 * Keeps a server's home path and named attributes in an AttributeContainer, plus a map from
 * configuration items to values that every access locks. getHome runs the stored home through the
 * container's format on each call. Subclasses read items through has, get and the typed get
 * overloads, and set writes them, all under the same lock. The attribute mutators and set return
 * this, so calls can be chained.
 */
package com.evroto.prism.tf.server.impl;

import com.micromethod.common.util.AttributeContainer;
import com.micromethod.common.util.StringUtils;
import com.evroto.prism.tf.ConfigurationItem;
import com.evroto.prism.tf.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServerBase implements Server {

    /**
     * Values are stored exactly as given and only converted when a typed get reads them; every
     * access synchronizes on this map.
     */
    private Map<ConfigurationItem, Object> _items = new HashMap<ConfigurationItem, Object>();

    private String _home;

    protected AttributeContainer _container = new AttributeContainer();

    /**
     * The home string is stored raw; it is formatted later, on each getHome call.
     */
    protected ServerBase(String home, Map<String, Object> attributes) {
        _container.setAttributes(attributes);
        _home = home;
    }

    @Override
    public String getHome() {
        // Formatting happens per call rather than once in the constructor, so the result follows
        // the container's state at the time of the call.
        return _container.format(_home);
    }

    @Override
    public Server clearAttributes() {
        _container.clearAttributes();
        return this;
    }

    @Override
    public String getAttribute(final String name) {
        return _container.getAttribute(name);
    }

    @Override
    public Server removeAttribute(final String name) {
        _container.removeAttribute(name);
        return this;
    }

    @Override
    public Server setAttribute(final String name, final Object value) {
        _container.setAttribute(name, value);
        return this;
    }

    @Override
    public Server set(ConfigurationItem item, Object value) {
        // Null keys and values are both refused, so a null from get(item) always means the item
        // was never set.
        if (item == null || value == null) {
            throw new NullPointerException();
        }
        synchronized (_items) {
            _items.put(item, value);
        }
        return this;
    }

    protected boolean has(ConfigurationItem item) {
        synchronized (_items) {
            return _items.containsKey(item);
        }
    }

    protected Object get(ConfigurationItem item) {
        synchronized (_items) {
            return _items.get(item);
        }
    }

    protected boolean get(ConfigurationItem item, boolean defaultValue) {
        synchronized (_items) {
            Object o = _items.get(item);
            if (o == null) {
                return defaultValue;
            }
            // Any stored type is first turned into its string form and passed to
            // StringUtils.toBoolean; the default is used only when the item is absent.
            return StringUtils.toBoolean(String.valueOf(o));
        }
    }

    protected int get(ConfigurationItem item, int defaultValue) {
        synchronized (_items) {
            Object o = _items.get(item);
            if (o == null) {
                return defaultValue;
            }
            // Parsing the string form means a stored 5 or "5" both give 5, while "5.0" or "abc"
            // throw NumberFormatException instead of returning the default.
            return Integer.parseInt(String.valueOf(o));
        }
    }

    protected List<ConfigurationItem> getAll() {
        // The keys are copied under the lock, so callers can iterate the result without holding
        // it; order follows the HashMap and is unspecified.
        List<ConfigurationItem> retval = new ArrayList<ConfigurationItem>();
        synchronized (_items) {
            retval.addAll(_items.keySet());
        }
        return retval;
    }

}
