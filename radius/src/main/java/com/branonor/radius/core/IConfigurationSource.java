package com.branonor.radius.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This interface comply all the behaviors needed to perform configuration operations.
 * 
 *
 */
public interface IConfigurationSource {

    /**Get the value for the specified key
     * @param key this is the key
     * @return the value
     */
    public String get(String key);
    
    /**Store the configuration source inside the stream
     * @param stream the stream
     * @param comment a comment
     * @throws FileNotFoundException this exception can be ignored in some implementations
     * @throws IOException this exception can be ignored in some implementations
     */
    public void store(OutputStream stream, String comment) throws FileNotFoundException, IOException;
    
    /**Put(Add/Update) a value specified by a key
     * @param key this is the key
     * @param value this is the value
     */
    public void put(String key, String value);
    
    /**Generate a clone of the props
     * @return the clone
     */
    public Properties propsClone();
    
    /**Remove a value from the source
     * @param key this is the key associated to the value
     */
    public void remove(String key);
    
    /**Pre-check if the source already contains an specified key
     * @param key the key
     * @return either the key is or is not present inside the source
     */
    public boolean containsKey(String key);
    
    /**Set the configuration source
     * 
     * @param props the properties to use as source
     */
    public void setSource(Properties props);
}
