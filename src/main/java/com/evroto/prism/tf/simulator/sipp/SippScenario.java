/*
 * A sipp scenario defined by inline XML text, by an .xml file, or by a list of SippCommand objects
 * built in code. getCommandLine passes -sf with the file returned by toFile. That is the original
 * file when there is one; otherwise the XML or the generated commands are written to a file under
 * ~/.sippsimulator, which dispose deletes. The command list is locked on itself wherever it is
 * read or changed.
 */
package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.xml.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SippScenario extends Scenario {

    private String _xml;

    private File _file;

    private File _tempFile;

    private List<SippCommand> _commands = new ArrayList<SippCommand>();

    protected SippScenario(File file) {
        this(file.getAbsolutePath());
    }

    /**
     * The kind is chosen from the string. Text starting "<scenario" is inline XML, named by its
     * name attribute. Text ending ".xml" is a file, named without the extension, so
     * "/tmp/call.xml" gives "call". Anything else is just a name, and the scenario is built from
     * commands.
     */
    protected SippScenario(String name) {
        try {
            if (name != null && name.startsWith("<scenario")) {
                _xml = name;
                _displayName = _name = XmlHelper.getAttributeValue(XmlHelper.parse(_xml), "name");
            }
            else if (name != null && name.endsWith(".xml")) {
                _file = new File(name);
                _displayName = _name = FileUtils.stripFilenameExtension(_file.getName());
                // The file is parsed and serialized again here, so a malformed file fails at
                // construction with IllegalArgumentException.
                _xml = XmlHelper.toString(XmlHelper.parse(new FileInputStream(name)));
            }
            else {
                _displayName = _name = name;
            }
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addCommand(SippCommand cmd) {
        synchronized (_commands) {
            _commands.add(cmd);
        }
    }

    public void addCommands(List<SippCommand> cmds) {
        synchronized (_commands) {
            _commands.addAll(cmds);
        }
    }

    /**
     * Returns a copy, so changing the result does not change the scenario.
     */
    public List<SippCommand> getCommands() {
        synchronized (_commands) {
            return new ArrayList<SippCommand>(_commands);
        }
    }

    public void resetCommand() {
        synchronized (_commands) {
            _commands.clear();
        }
    }

    @Override
    public String getCommandLine() {
        // toFile runs on every call, which for a scenario without its own file writes the temp
        // file again from the current commands.
        return " -sf " + toFile().getAbsolutePath() + super.getCommandLine();
    }

    @Override
    public void dispose() {
        if (_tempFile != null) {
            FileUtils.delete(_tempFile);
            _tempFile = null;
        }
    }

    public File toFile() {
        if (_file != null) {
            return _file;
        }
        // The temp file is named after the scenario, so two scenarios with the same name write to
        // the same file.
        _tempFile = new File(System.getProperty("user.home") + File.separator + ".sippsimulator", _name + ".xml");
        try {
            // sipp loads no scenario file without an XML declaration
            FileUtils.setContent(_tempFile, "<?xml version=\"1.0\"?>\r\n" + toStructureString());
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return _tempFile;
    }

    private String toStructureString() {
        // Inline or loaded XML is returned verbatim, and any commands added with addCommand are
        // ignored.
        if (_xml != null) {
            return _xml;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("<scenario");
        if (!StringUtils.isEmpty(_name)) {
            buffer.append(" name=\"").append(_name).append("\"");
        }
        buffer.append(">\r\n");
        boolean responseTimeRepartition = false;
        boolean callLengthRepartition = false;
        synchronized (_commands) {
            for (SippCommand command : _commands) {
                // A positive id writes a label before the command; Recv's next and ontimeout refer
                // to these ids.
                if (command.getId() > 0) {
                    buffer.append("<label id=\"" + command.getId() + "\"/>\r\n");
                }
                buffer.append(command.toStructureString());
                if ("ResponseTimeRepartition".equals(command.getName())) {
                    responseTimeRepartition = true;
                }
                if ("CallLengthRepartition".equals(command.getName())) {
                    callLengthRepartition = true;
                }
            }
        }
        // The default repartition elements are added only if no command already has that tag name.
        // A command such as new SippCommand("<ResponseTimeRepartition value=\"5, 10\"/>") is
        // written instead of the default.
        if (!responseTimeRepartition) {
            buffer.append("<ResponseTimeRepartition value=\"10, 20, 30, 40, 50, 100, 150, 200\"/>\r\n");
        }
        if (!callLengthRepartition) {
            buffer.append("<CallLengthRepartition value=\"10, 50, 100, 500, 1000, 5000, 10000\"/>\r\n");
        }
        buffer.append("</scenario>");
        return buffer.toString();
    }

}
