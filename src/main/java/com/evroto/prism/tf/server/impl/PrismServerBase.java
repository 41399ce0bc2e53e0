/*
 * Runs a Prism server through two management handles: `_fmgr`, a file manager that reads and
 * writes files under the base path, and `_agent`, which edits configuration files and reads kernel
 * settings. Subclasses supply `getBasePath` and `updateWholeXML`, and must set `_fmgr` and
 * `_agent` before any deploy, config, backup or report method runs. Deployed applications are
 * tracked in a name-keyed map, and undeploying deletes matching files from both application
 * directories. `submit` pushes configuration items into files through `applyConfiguration`.
 * `backup` and `rollback` zip and restore the conf directory, and `getRuntimeReport` asks the
 * kernel for a report over JMX.
 */
package com.evroto.prism.tf.server.impl;

import com.micromethod.common.util.DateUtils;
import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.agent.KernelHelper;
import com.micromethod.common.util.agent.PrismAgentMBean;
import com.micromethod.common.util.ctrl.FileManagerMBean;
import com.micromethod.common.util.io.IOUtils;
import com.micromethod.common.util.jmx.JmxHelper;
import com.micromethod.common.util.jmx.ObjectNameFactory;
import com.evroto.prism.tf.ConfigurationItem;
import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.application.Application;
import com.evroto.prism.tf.application.FileApplication;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.server.PrismServer;
import com.evroto.prism.tf.server.Server;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

public abstract class PrismServerBase extends ServerBase implements PrismServer {

    private static final Logger log = Logger.getLogger(PrismServerBase.class);

    /**
     * Keyed by `Application.getName()`, so deploying a second application with the same name
     * replaces the entry; every method that changes it is synchronized.
     */
    protected Map<String, Application> _applications = new HashMap<String, Application>();

    protected String _version;

    protected String _description;

    protected String _result;

    /**
     * Cached runtime report; `getLastReport` refreshes it only while the server reports itself
     * running, so after a stop the last fetched text is kept.
     */
    protected String _report;

    protected boolean _running = false;

    protected PrismAgentMBean _agent;

    protected FileManagerMBean _fmgr;
    
    /**
     * Starts false, so a caller must opt in through `setCanBeDeleted`; subclasses read it through
     * `isCanBeDeleted`.
     */
    private boolean _canBeDeleted = false;

    protected PrismServerBase(final String home, final Map<String, Object> attributes) {
        super(home, attributes);
    }

    @Override
    public String getVersion() {
        return _version;
    }

    @Override
    public PrismServer setCanBeDeleted(boolean b) {
        _canBeDeleted = b;
        
        return this;
    }
    
    public boolean isCanBeDeleted() {
        return _canBeDeleted;
    }

    @Override
    public synchronized boolean isRunning() {

        return _running;
    }

    @Override
    public Server start() {

        return start(null);
    }

    @Override
    public synchronized PrismServer redeploy(final Application application) {

        // Undeploy runs first so the old files and map entry are gone before `deploy` runs;
        // `deploy` is virtual, so a subclass override that copies files and checks for duplicates
        // applies here too.
        undeploy(application.getName());
        deploy(application);
        return this;
    }

    @Override
    public synchronized PrismServer deploy(final Application application) {

        _applications.put(application.getName(), application);

        return this;
    }

    @Override
    public synchronized PrismServer undeploy(final String name) {

        final Application old = _applications.get(name);
        // A name that is not in the map still has its files deleted, which clears leftovers that
        // were never recorded in this instance.
        if (old == null) {

            deleteApplication(name);

            return this;
        }

        deleteApplication(old.getName());

        _applications.remove(name);

        return this;
    }

    @Override
    public synchronized PrismServer undeployAll() {

        // Only the apps directory is cleared; files under server/apps stay in place.
        _fmgr.clear(getApplicationHome());

        _applications.clear();

        return this;
    }

    @Override
    public String getLastDescription() {

        return _description;
    }

    @Override
    public String getLastResult() {

        return _result;
    }

    @Override
    public String getLastReport() {

        if (isRunning()) {
            // If the JMX query fails, `getRuntimeReport` returns null, and that null replaces any
            // earlier cached report.
            _report = getRuntimeReport();
        }

        return _report;
    }

    @Override
    public PrismServer submit() {

        try {
            applyConfiguration();

            return this;
        }
        catch (final IOException e) {

            // Wraps the checked `IOException` so that `submit` can keep the interface signature
            // without a throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public PrismServer backup() {

        try {
            // Deleting the old archive first means only one backup is ever kept; a second `backup`
            // call overwrites the first.
            final String target = getBasePath() + "/backup-conf.zip";
            if (_fmgr.isExist(target)) {
                _fmgr.delete(target);
            }
            _fmgr.jar(getConfigHome(), target);

            return this;
        }
        catch (final Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public PrismServer rollback() {

        try {
            final String source = getBasePath() + "/backup-conf.zip";
            // Without a backup archive, rollback does nothing. Otherwise conf is deleted, the
            // archive is extracted into the base path (the parent of conf), and the archive is
            // deleted, so a repeated rollback is a no-op.
            if (_fmgr.isExist(source)) {
                _fmgr.delete(getConfigHome());
                _fmgr.unjar(source, getBasePath());
                _fmgr.delete(source);
            }

            return this;
        }
        catch (final Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Every directory and file path below is built from this value and then passed through
     * `_container.format`.
     */
    protected abstract String getBasePath();

    protected abstract void updateWholeXML(final ConfigurationItem item) throws IOException;

    protected String getApplicationHome() {

        return _container.format(getBasePath() + File.separator + "apps");
    }
    
    protected String getServerApplicationHome() {

        return _container.format(getBasePath() + File.separator + "server" + File.separator + "apps");
    }

    protected String getConfigHome() {

        return _container.format(getBasePath() + File.separator + "conf");
    }

    protected String getLogHome() {

        return _container.format(getBasePath() + File.separator + "logs");
    }

    protected String getEnvFile() {

        return _container.format(getConfigHome() + File.separator + "sipenv.properties");
    }

    protected String getLoggingConfigFile() {

        return _container.format(getConfigHome() + File.separator + "log4j.properties");
    }

    protected String getSIPMethodFile() {

        return _container.format(getConfigHome() + File.separator + "sipmethod.xml");
    }

    protected String getConfigFile() {

        return _container.format(getConfigHome() + File.separator + "config.xml");
    }

    protected String getLicenseFile() {

        return _container.format(getConfigHome() + File.separator + "license.xml");
    }

    protected String getLaunchConfigFile() {

        return _container.format(getConfigHome() + File.separator + "vxlaunch.xml");
    }

    protected String getVersionFile() {

        return _container.format(getConfigHome() + File.separator + "version.xml");
    }

    protected void applyConfiguration() throws IOException {

        // An empty or null item list returns early, so the wave URI and license steps at the end
        // are also skipped.
        final List<ConfigurationItem> items = getAll();
        if (items == null || items.size() == 0) {

            return;
        }

        for (final ConfigurationItem item : items) {

            // XML and PROP items both replace a whole file, and the subclass decides how to write
            // it.
            if ((item.getAttr() == ConfigurationItem.Attr.XML) || (item.getAttr() == ConfigurationItem.Attr.PROP)) {

                updateWholeXML(item);
            }
            else if (item.getAttr() == ConfigurationItem.Attr.SECT) {

                // The note names the section to write, so a SECT item without a note cannot be
                // applied and is skipped.
                if (item.getNote() == null) {

                    continue;
                }

                final Object value = get(item);
                // A single string is wrapped as a one-element array; values of any other type are
                // ignored without error.
                if (value instanceof String) {

                    _agent.setSections(getSIPMethodFile(), item.getNote(), new String[] {_container.format((String) value)});
                }
                else if (value instanceof String[]) {

                    _agent.setSections(getSIPMethodFile(), item.getNote(), _container.format((String[]) value));
                }
            }
            else if (item.getAttr() == ConfigurationItem.Attr.VALUE) {

                // Only the eight known VALUE items below are applied, and any other VALUE item is
                // ignored. Each `(int)` cast unboxes an Integer, so a null value throws
                // NullPointerException and a non-Integer throws ClassCastException.
                if (item.equals(ConfigurationItems.RMICTRL_PORT)) {

                    _agent.setRMIPort(getEnvFile(), (int) get(item));
                }
                else if (item.equals(ConfigurationItems.SIPMETHOD_LOGGING_LEVEL)) {

                    _agent.setLoggingLevel(getLoggingConfigFile(), (String) get(item));
                }
                else if (item.equals(ConfigurationItems.SIP_PORT)) {

                    _agent.setSIPPort(getSIPMethodFile(), (int) get(item));
                }
                else if (item.equals(ConfigurationItems.HTTP_PORT)) {

                    _agent.setHTTPPort(getSIPMethodFile(), (int) get(item));
                }
                else if (item.equals(ConfigurationItems.XMPP_CLIENT_PORT)) {

                    _agent.setXMPPPort(getSIPMethodFile(), "client", (int) get(item));
                }
                else if (item.equals(ConfigurationItems.XMPP_SERVER_PORT)) {

                    _agent.setXMPPPort(getSIPMethodFile(), "server", (int) get(item));
                }
                else if (item.equals(ConfigurationItems.RTP_BASE_PORT)) {

                    _agent.setRTPBasePort(getConfigFile(), (int) get(item));
                }
                else if (item.equals(ConfigurationItems.MRCP_PORT)) {

                    _agent.setMRCPListenPort(getConfigFile(), (int) get(item));
                }
            }
        }

        // Applied after the loop so it can read the SIP method and config files as the loop left
        // them.
        _agent.setWaveURI(getSIPMethodFile(), getConfigFile());

        // The license is set from the port only when no license config item is present, so an
        // explicit license configuration takes precedence.
        if (!has(ConfigurationItems.LICESNE_CONFIG) && has(ConfigurationItems.SIPMETHOD_LICENSE_PORT)) {

            final int port = (int) get(ConfigurationItems.SIPMETHOD_LICENSE_PORT);
            _agent.setLicense(getLicenseFile(), getLaunchConfigFile(), port);
        }
    }

    /**
     * Tries four candidate names in each of the two application directories: the name itself, the
     * name plus `.sar`, the name plus `.war`, and the name with its extension stripped. This
     * removes a packed archive and its unpacked directory whatever form the caller's name takes.
     */
    protected void deleteApplication(final String name) {

        _fmgr.delete(_fmgr.find(getApplicationHome(), name));
        _fmgr.delete(_fmgr.find(getApplicationHome(), name + ".sar"));
        _fmgr.delete(_fmgr.find(getApplicationHome(), name + ".war"));
        _fmgr.delete(_fmgr.find(getApplicationHome(), FileUtils.stripFilenameExtension(name)));
        
        _fmgr.delete(_fmgr.find(getServerApplicationHome(), name));
        _fmgr.delete(_fmgr.find(getServerApplicationHome(), name + ".sar"));
        _fmgr.delete(_fmgr.find(getServerApplicationHome(), name + ".war"));
        _fmgr.delete(_fmgr.find(getServerApplicationHome(), FileUtils.stripFilenameExtension(name)));
    }
    
    protected void checkApplication(final Application application) {
        // `deploy` in this class does not call this check; subclasses call it before copying
        // files.
        if (_applications.containsKey(application.getName())) {
            throw new IllegalArgumentException("Application already deploy: " + application.getName());
        }
        
        if (application instanceof ServletApplication) {
            // For a `ServletApplication`, both the bare name and the name with its pack type as
            // extension are checked in both directories.
            if(_fmgr.isExist(getApplicationHome() + "/" + application.getName())) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
            
            if(_fmgr.isExist(getServerApplicationHome() + "/" + application.getName())) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
            
            if(_fmgr.isExist(getApplicationHome() + "/" + application.getName() + "." + ((ServletApplication) application).getPackType())) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
            
            if(_fmgr.isExist(getServerApplicationHome() + "/" + application.getName() + "." + ((ServletApplication) application).getPackType())) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
        }
        else if (application instanceof FileApplication) {
            // For a `FileApplication`, the file's own name and that name without its extension are
            // checked in both directories.
            File f = ((FileApplication) application).getApplicationFile();
            if(_fmgr.isExist(getApplicationHome() + "/" + f.getName())) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
            
            if(_fmgr.isExist(getServerApplicationHome() + "/" + f.getName())) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
            
            if(_fmgr.isExist(getApplicationHome() + "/" + FileUtils.stripFilenameExtension(f.getName()))) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
            
            if(_fmgr.isExist(getServerApplicationHome() + "/" + FileUtils.stripFilenameExtension(f.getName()))) {
                throw new IllegalArgumentException("Application already exist: " + application.getName());
            }
        }
        else {
            throw new IllegalArgumentException("Prism just support ServletApplication and FileApplication. " + application);
        }
    }

    protected String archiveLog(final String src, final String dest, final String description) {

        // Missing values fall back to "uv" for the version and "na" for the description. The
        // timestamp plus `System.nanoTime()` keeps names from repeated calls distinct.
        final String name = "prism-logs-" + (getVersion() == null ? "uv" : getVersion()) + "-" + (description == null ? "na" : description)
                + "-" + DateUtils.now() + "-" + System.nanoTime() + ".zip";
        final String target = _fmgr.find(dest, name);
        try {
            if (_fmgr.isExist(target)) {
                _fmgr.delete(target);
            }
            _fmgr.jar(src, target);
            // The source is cleared after zipping, so the logs are moved into the archive rather
            // than copied.
            _fmgr.clear(src);

            return target;
        }
        catch (final Throwable t) {

            throw new RuntimeException(t);
        }
    }

    /**
     * The kernel's RMI address, as the agent reads it from the env file.
     */
    protected String getKernelAddress() {

        return _agent.getRMIAddress(getConfigHome() + "/" + ConfigurationItems.SIPMETHOD_ENV.getNote());
    }

    protected String getRuntimeReport() {

        JMXConnector jmxc = null;
        try {
            // The port comes from the env file named by the SIPMETHOD_ENV note, falling back to
            // `KernelHelper.DEFAULT_KERNEL_PORT`; subclasses may override the address lookup.
            final int port = _agent.getRMIPort(getConfigHome() + "/" + ConfigurationItems.SIPMETHOD_ENV.getNote(), KernelHelper.DEFAULT_KERNEL_PORT);
            final String address = getKernelAddress();

            jmxc = JmxHelper.connect(address, port, null, null);
            final MBeanServerConnection server = jmxc.getMBeanServerConnection();
            final ObjectName oname = ObjectNameFactory.create("com.micromethod.common", "type=server.core,name=kernel");
            // The operation takes no arguments, and `String.valueOf` turns a null result into the
            // text "null".
            return String.valueOf(server.invoke(oname, "getRuntimeReport", null, null));
        }
        catch (final Throwable t) {
            // Any failure, including a failed connect, is logged and yields null instead of
            // propagating to `getLastReport` callers.
            log.error("", t);

            return null;
        }
        finally {
            // `jmxc` is still null if the connect itself failed.
            IOUtils.closeQuietly(jmxc);
        }
    }
}
