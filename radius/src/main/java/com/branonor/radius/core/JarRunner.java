/*
 * Launcher with two modes tied to a lock file. "start" creates the lock, runs the jar in a child
 * JVM whose merged output goes to a LogStreamReader thread, and kills the child once the lock
 * disappears. Any other mode deletes the lock to end that run.
 */
package com.branonor.radius.core;

import java.io.File;
import java.io.IOException;

public class JarRunner {

    public static void main(String[] args)
            throws InterruptedException, IOException {
        // args[0] is the jar path and the lock sits in bin two levels up, e.g. /app/lib/r.jar
        // gives /app/bin/.tmp.SARadiuslock.
        File jarFile = new File(args[0]), lock = new File(
                jarFile.getParentFile().getParentFile(), "bin/.tmp.SARadiuslock");
        System.out.println(lock.getAbsolutePath());
        
        if ("start".equals(args[1])) {
            lock.createNewFile();
            
            String jnaPath = System.getProperty("jna.library.path");
            if (jnaPath == null || (jnaPath = jnaPath.trim()).length() == 0) {
                jnaPath = "./dll/x86_64";
            }

            ProcessBuilder pb = new ProcessBuilder("\"" + System.getProperty("java.home") + "\\bin\\java.exe\"",
                    "-Djna.library.path=\"" + jnaPath + "\"", "-Dlog4j.configurationFile=conf/log4j2.xml",
                    "-jar", jarFile.getAbsolutePath());
            System.out.println(pb.command());
            pb.directory(lock.getParentFile());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            LogStreamReader lsr = new LogStreamReader(p.getInputStream());
            Thread thread = new Thread(lsr, "LogStreamReader");
            thread.start();

            // Polls every 200 ms; only the other mode removes the lock, which makes this run
            // destroy the child.
            while (lock.exists()) {
                Thread.sleep(200);
            }
            p.destroy();
            p.destroyForcibly();
        }
        else {
            // Repeats the delete every 200 ms until the file is gone, which is the signal the
            // start run waits for.
            while (lock.exists()) {
                lock.delete();
                Thread.sleep(200);
            }
        }
    }

    public static void stop() {
    }
}
