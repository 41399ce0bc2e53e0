package com.evroto.prism.tf.server.impl;

import com.micromethod.common.util.LazyInetSocketAddress;
import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.agent.PrismAgentMBean;
import com.micromethod.common.util.ctrl.FileManagerMBean;
import com.micromethod.common.util.ctrl.OSManagerMBean;
import com.micromethod.common.util.ctrl.ShellManagerMBean;
import com.micromethod.common.util.io.FileUtils;
import com.micromethod.common.util.jmx.JmxHelper;
import com.evroto.prism.tf.ConfigurationItem;
import com.evroto.prism.tf.application.Application;
import com.evroto.prism.tf.application.FileApplication;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.server.PrismServer;
import com.evroto.prism.tf.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;

public abstract class RemotePrismServerBase extends PrismServerBase implements PrismServer {
    
    protected LazyInetSocketAddress _address;

    private String _path;

    private MBeanServerConnection _conn;

    protected ShellManagerMBean _smgr;

    protected OSManagerMBean _omgr;

    protected RemotePrismServerBase(final String home, final Map<String, Object> attributes) {

        super(home, attributes);

        final String remote = StringUtils.trimLeading(home, "remote://");
        final String address = remote.substring(0, remote.indexOf("/"));
        _path = remote.substring(remote.indexOf("/") + 1);
        // 56790 is passed to `NetworkUtils.translateAddress` as the port argument alongside the
        // parsed address text.
        _address = NetworkUtils.translateAddress(address, 56790);

        try {
            // Only the `MBeanServerConnection` is kept; the connector itself is not stored.
            _conn = JmxHelper.connect(_address.getHostName(), _address.getPort(), null, null).getMBeanServerConnection();
            _fmgr = MBeanServerInvocationHandler.newProxyInstance(_conn, FileManagerMBean.ONAME, FileManagerMBean.class, false);
            _smgr = MBeanServerInvocationHandler.newProxyInstance(_conn, ShellManagerMBean.ONAME, ShellManagerMBean.class, false);
            _omgr = MBeanServerInvocationHandler.newProxyInstance(_conn, OSManagerMBean.ONAME, OSManagerMBean.class, false);
            _agent = MBeanServerInvocationHandler.newProxyInstance(_conn, PrismAgentMBean.ONAME, PrismAgentMBean.class, false);
        }
        catch (final IOException e) {

            throw new IllegalArgumentException(e);
        }

        // This must come after the proxies are created, because `_agent` is null before that.
        _version = _agent.getVersion(getVersionFile());
    }

    @Override
    public synchronized PrismServer deploy(final Application application) {
        // Duplicates are rejected before any packing or remote write happens.
        checkApplication(application);
        
        File temp = null;
        File source = null;
        
        if (application instanceof ServletApplication) {

            // A servlet application is packed into a temporary directory; a file application is
            // sent as its existing file.
            temp = Utils.getTempDirectory(_container, application.getName());
            source = new File(((ServletApplication) application).pack(temp.getAbsolutePath()));
        }
        else {

            source = ((FileApplication) application).getApplicationFile();
        }

        if (source != null) {
            if (source.exists() == false) {

                throw new RuntimeException("cannot found application: " + source);
            }

            try {
                // The whole file is read into memory and written in one call, under the source
                // file's own name in the apps directory.
                _fmgr.write(getApplicationHome() + "/" + source.getName(), FileUtils.readFileToByteArray(source));
            }
            catch (final IOException e) {

                throw new RuntimeException("cannot deploy application: " + source, e);
            }
            finally {
                // The temporary pack directory is removed whether the remote write succeeded or
                // failed.
                if (temp != null) {
                
                    com.micromethod.common.util.FileUtils.delete(temp);
                }
            }
            
            // The application is recorded in the map only after its file was written.
            return super.deploy(application);
        }

        throw new RuntimeException("cannot found application: " + source);
    }

    @Override
    protected String getBasePath() {

        return _container.format(_path);
    }

    @Override
    protected void updateWholeXML(final ConfigurationItem item) throws IOException {

        final String source = _container.format((String) get(item));
        final String target = _container.format(getConfigHome() + "/" + item.getNote());
        final byte[] data;
        // A value ending in ".xml" is treated as a local file path and its contents are sent. Any
        // other value is sent as the file content itself, encoded with the platform default
        // charset.
        if (source.endsWith(".xml")) {

            data = FileUtils.readFileToByteArray(new File(source));
        }
        else {

            data = source.getBytes();
        }
        _fmgr.write(target, data);
    }
}
