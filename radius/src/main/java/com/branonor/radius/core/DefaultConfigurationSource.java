/*
 * Holds configuration in one Properties table shared by every instance. The table is loaded once,
 * when the class initializes, from appliance.radius.properties inside the directory named by the
 * RADIUS_CONF_PATH system property, or conf when that property is unset. The directory and an
 * empty file are created if absent. The interface methods read and change that table in memory
 * only; store writes it to a stream the caller supplies, and setSource swaps the table for all
 * instances.
 */
package com.branonor.radius.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class complies the behavior of all configuration files.
 */
public class DefaultConfigurationSource implements IConfigurationSource{// NOSONAR
    private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationSource.class);
    /**
     * Static, so a put or setSource through any instance is seen by all of them.
     */
    private static Properties source = new Properties(); // NOSONAR
    
    static {
        InputStream is = null;
        try {
            String propertyPath = Optional.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
            File props = new File(propertyPath);
            if(!props.exists()) {
                props.mkdir();
            }
            props = new File(props,"appliance.radius.properties");
            if(!props.exists()) {
                props.createNewFile();
            }
            is = new FileInputStream(props);
            source.load(is);
        } catch (Throwable e) { // NOSONAR
            logger.error("Failed to load server config file", e);
        } finally {
            try
            {
              if (is != null)
                is.close();
            } catch (IOException e) {
                logger.trace("File system error", e);
            }
        }
    }
    
    @Override
    public String get(String key) {
        return source.getProperty(key);
    }

    @Override
    public void store(OutputStream stream, String comment) throws FileNotFoundException, IOException {
        source.store(stream, comment);
        
    }

    @Override
    public void put(String key, String value) {
        source.put(key, value);
    }

    @Override
    public Properties propsClone() {
        return (Properties) source.clone();
    }

    @Override
    public void remove(String key) {
        source.remove(key);
        
    }

    @Override
    public boolean containsKey(String key) {
        return source.containsKey(key);
    }

    @Override
    public void setSource(Properties props) {
        source = props;
    }

}
