package com.branonor.radius.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DetectOSUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetectOSUtils.class);

    private static final String OPENSSL_32_BIT_DLL_PATH = "./dll/x86";
    private static final String OPENSSL_64_BIT_DLL_PATH = "./dll/x86_64";
    private static final String OPENSSL_UNIX_BIT_DLL_PATH = "./dll/unix";


    /**
     * A missing or "unknown" data model is treated as 64-bit, so only an explicit "32" selects the
     * x86 folder.
     */
    private static boolean is32BitJVM() {
        String arch = System.getProperty("sun.arch.data.model");
        if (arch == null || arch.equals("unknown")) {
            return false;
        }
        return arch.equals("32");
    }

    public static boolean isWindows() {
        // Throws NullPointerException if the "os.name" property has been cleared; the match is
        // case-insensitive, so "Windows 10" and "windows" both count.
        String os = System.getProperty("os.name");
        return os.toLowerCase().contains("windows");
    }

    /**
     * This method detects the System OS and the architecture (bitness) of the JVM we're running in
     * and selects the folder the OpenSSL dll files (or SO) are expected in, logging the result.
     * We suppose files will be placed following a specific folder hierarchy, as in "dll/x86" and "dll/x86_64"
     * for Windows, "dll/unix" for Linux/Unix
     */
    public static void detectAndSetLibraryPath() {
        // First of all, we determine if we're running on 32-bit or 64-bit JVM
        // cos, based on the result, a different dll folder is selected
        if (DetectOSUtils.isWindows()) {
            // On Windows the folder follows the JVM bitness rather than the OS, so a 32-bit JVM on
            // 64-bit Windows gets "./dll/x86".
            boolean is32bit = is32BitJVM();
            String dbgMsg = is32bit ? "32-bit (x86)" : "64-bit (x86_64)";
            // Right path is selected based on the result.
            if (is32bit) {
                setOpenSSLdllPath(OPENSSL_32_BIT_DLL_PATH);
            } else {
                setOpenSSLdllPath(OPENSSL_64_BIT_DLL_PATH);
            }
            // dbg line to check which dll path has been selected.
            LOGGER.info(String.format("Current JVM is %s one. OpenSSL dlls will be loaded from this path: %s", dbgMsg, (is32bit ? OPENSSL_32_BIT_DLL_PATH : OPENSSL_64_BIT_DLL_PATH)));
        } else {
            // Every non-Windows system shares one folder regardless of bitness, and nothing is
            // logged with the JVM type.
            setOpenSSLdllPath(OPENSSL_UNIX_BIT_DLL_PATH);
        }
    }

    /**
     * Only logs the chosen path next to the current "jna.library.path" value; no system property
     * is changed here.
     */
    private static void setOpenSSLdllPath(String path) {
        LOGGER.info("OpenSSL DLLs path for JNA (\"jna.library.path: " + System.getProperty("jna.library.path") + "\") has been set to " + path);
    }

}
