package com.evroto.prism.tf.simulator.sipp;

import com.evroto.prism.tf.utils.Utils;

import org.antlr.stringtemplate.StringTemplate;
import org.w3c.dom.Element;

public class Send extends SippCommand {

    private static final StringTemplate TEMPLATE = new StringTemplate("<send retrans=\"$t1$\">\r\n" + "<![CDATA[\r\n\r\n" + "$message$\r\n" + "]]>\r\n" + "</send>");

    protected SippMessage _msg = null;

    /**
     * Default value written into the retrans attribute.
     */
    protected int _t1 = 500;

    public Send(SippMessage message) {
        super("send");
        _msg = message;
    }

    public void setT1(int t) {
        _t1 = t;
    }

    @Override
    public Element toXML() {
        // One static template serves every Send. Utils.formatValue fills, reads and resets it under
        // its lock, so attributes from one render do not carry into another.
        _command = Utils.formatValue(TEMPLATE, "t1", String.valueOf(_t1), "message", _msg.toStructureString());
        return super.toXML();
    }

}
