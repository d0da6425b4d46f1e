/*
 * Reads a configuration stream in two parts and writes a configuration source back to a file.
 * readLinesFromFile first scans forward for the secret line, which is the first line starting with
 * "#" but not "#Run". It then appends every later line, each followed by the platform line
 * separator. Lines read before the secret are consumed and not kept.
 */
package com.branonor.radius.util;

import com.branonor.radius.core.IConfigurationSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public abstract class FileReaderUtils {

    private static final String NL = System.getProperty( "line.separator" );



    public static void readLinesFromFile(final InputStream in, StringBuilder secret, StringBuilder lines ) throws IOException {

        try (BufferedReader reader = new BufferedReader( new InputStreamReader(in) )) {
            // If no secret line exists, the scan reaches the end of the stream. StringBuilder then
            // appends the text "null", and the loop below copies nothing.
            secret.append(getEncryptionSecretFromReader(reader));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.append(line).append(NL);
            }
        }
    }

    public static void saveToFile(final File file, final IConfigurationSource radiusConfig) throws IOException {
        try (OutputStream os = new FileOutputStream(file)){
            radiusConfig.store(os, "Runtime update");
        }
    }

    private static String getEncryptionSecretFromReader(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // Comment lines starting with "#Run", such as "#Runtime update", are skipped, so the
            // secret is the first other comment line.
            if (line.startsWith("#") && !line.startsWith("#Run")) {
                return line;
            }
        }
        return null;
    }

    public static String getEncryptionSecret(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader( new FileReader(file) )) {
            return getEncryptionSecretFromReader(reader);
        }
    }
}
