/*
 * Base for sipp scenarios: holds the name, the display name and run options, and turns the options
 * into command-line flags. Subclasses fill _name and _displayName and override getCommandLine,
 * putting their own flags in front of this one's output.
 */
package com.evroto.prism.tf.simulator.sipp;

public abstract class Scenario {

    protected String _name;
    
    protected String _displayName;

    private boolean _autoAnswer = false;

    private int _callLength = -1;

    private String _user = null;
    
    private String _rsa = null;

    public String getName() {
        return _name;
    }
    
    public String getDisplayName() {
        return _displayName;
    }
    
    public void setAutoAnswer(boolean b) {
        _autoAnswer = b;
    }

    public void setCallLength(int l) {
        _callLength = l;
    }

    public void setUser(String user) {
        _user = user;
    }
    
    public void setRemoteSendingAddress(String addr) {
        _rsa = addr;
    }

    /**
     * Each flag starts with a space so the result can be appended to other command text; auto
     * answer on, call length 30 and user 100 give " -aa -d 30 -s 100". A call length of 0 or less
     * is omitted.
     */
    public String getCommandLine() {
        StringBuffer buffer = new StringBuffer();
        if (_autoAnswer) {
            buffer.append(" -aa");
        }
        if (_callLength > 0) {
            buffer.append(" -d ").append(_callLength);
        }
        if (_rsa != null) {
            buffer.append(" -rsa ").append(_rsa);
        }
        if (_user != null) {
            buffer.append(" -s ").append(_user);
        }
        return buffer.toString();
    }

    /**
     * Does nothing here; subclasses that create resources release them in an override.
     */
    public void dispose() {
    }

    @Override
    public String toString() {
        return "Scenario[" + getName() + "]";
    }

}
