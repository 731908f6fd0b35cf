/*
 * Reads values from the classpath resource url.properties, loading it once into a static
 * Properties that all later lookups share.
 */
package com.cloud.tools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemProperties {
    public static String  propretiesName = "url.properties";
    public static SystemProperties systemProperties = null;
    private static Properties properties = null;
    private static Logger logger = LogManager.getLogger(SystemProperties.class);

    public static SystemProperties getInstance() {
        if (systemProperties == null){
            systemProperties = new SystemProperties();
        }
        return systemProperties;
    }

    /**
     * Returns null for an absent key. The empty string is returned only when loading throws
     * IOException.
     */
    public String getPropertie(String key) {
        InputStream inputStream = null;
        String value = "";
        try {
            if (properties == null) {
                // properties is assigned before load, so if loading throws, later calls find an
                // empty object and return null without loading again.
                properties = new Properties();
                inputStream = SystemProperties.class.getClassLoader().getResourceAsStream(propretiesName);
                properties.load(inputStream);
            }
            value = properties.getProperty(key);
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("=========================IOException，文件读写异常");
        } finally {
            // Only the first call opens a stream, so later calls skip this.
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }
}
