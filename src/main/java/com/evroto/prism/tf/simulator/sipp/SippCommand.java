/*
 * Holds one sipp scenario element as XML text in _command, together with its tag name and an
 * optional label id. Subclasses build _command themselves and rely on toXML to parse it;
 * toStructureString serializes the parsed element back to text.
 */
package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.xml.XmlHelper;

import java.io.IOException;

import org.w3c.dom.Element;

public class SippCommand {

    protected String _name = null;

    protected int _id = -1;

    protected String _command = null;

    public SippCommand(String name) {
        try {
            // Text wrapped in angle brackets is taken as a complete element and its root tag
            // becomes the name; any other text, such as "pause", becomes "<pause></pause>".
            if (name.startsWith("<") && name.endsWith(">")) {
                _command = name;
                _name = XmlHelper.parse(_command).getTagName();
            }
            else {
                _command = "<" + name + "></" + name + ">";
                _name = name;
            }
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setId(int id) {
        // Accepts 1 through 19 only; 0 and 20 both throw. The default of -1 means no label is
        // written before the element.
        if (id <= 0 || id > 19) {
            throw new IllegalArgumentException("ID must > 0 and < 19");
        }
        else {
            _id = id;
        }
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String toStructureString() {
        return XmlHelper.toString(toXML());
    }

    public Element toXML() {
        try {
            // The text is parsed afresh on every call, so malformed XML only surfaces here, as an
            // IllegalArgumentException wrapping the IOException.
            return XmlHelper.parse(_command);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
