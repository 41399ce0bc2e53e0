/*
 * Describes a sipp recv element that waits for either a response code or a request method, with
 * optional flags and label jumps. The setters only record values; toXML rebuilds the XML text from
 * them on each call and hands it to SippCommand for parsing.
 */
package com.evroto.prism.tf.simulator.sipp;

import org.w3c.dom.Element;

public class Recv extends SippCommand {

    protected int _code = -1;

    protected String _method = null;

    protected boolean _optional = false;

    protected boolean _rrs = false;

    protected int _timeout = -1;

    protected int _ontimeout = -1;

    protected int _next = -1;

    public Recv(int code) {
        super("recv");
        _code = code;
    }

    public Recv(String method) {
        super("recv");
        _method = method;
    }

    public void setOptional(boolean b) {
        _optional = b;
    }

    public void setRRS(boolean b) {
        _rrs = b;
    }

    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    public void setOnTimeout(int id) {
        _ontimeout = id;
    }

    public void setNext(int id) {
        _next = id;
    }

    @Override
    public Element toXML() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<recv");
        // The String constructor leaves the code at -1 and the int constructor leaves the method
        // null, so exactly one of request or response is written.
        if (_method == null) {
            buffer.append(" response=\"").append(_code).append("\"");
        }
        else {
            buffer.append(" request=\"").append(_method).append("\"");
        }
        if (_optional) {
            buffer.append(" optional=\"true\"");
        }
        if (_rrs) {
            buffer.append(" rrs=\"true\"");
        }
        // Values of 0 or less, including the -1 defaults, are left out, so timeout, ontimeout and
        // next appear only when set to a positive number.
        if (_timeout > 0) {
            buffer.append(" timeout=\"").append(_timeout).append("\"");
        }
        if (_ontimeout > 0) {
            buffer.append(" ontimeout=\"").append(_ontimeout).append("\"");
        }
        if (_next > 0) {
            buffer.append(" next=\"").append(_next).append("\"");
        }
        buffer.append("></recv>");
        // _command is replaced on every call, so toStructureString always reflects the current
        // setter values.
        _command = buffer.toString();
        return super.toXML();
    }

}
