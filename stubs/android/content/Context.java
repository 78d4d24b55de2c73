/*
 * Stand-in for the Android framework class android.content.Context, which this machine lacks.
 * It holds only what the project calls: a no-arg constructor and getFilesDir, the app's private
 * directory. That directory comes from the system property conf.test.dir; without it, the default
 * of the program that started the JVM (SaveV23Test: /tmp/lt/files23, otherwise /tmp/lt/files25).
 */
package android.content;

import java.io.File;

public class Context {
    public Context() { }

    /** Like the framework's, creates the directory when it is missing. */
    public File getFilesDir() {
        String cmd = System.getProperty("sun.java.command", "");
        File d = new File(System.getProperty("conf.test.dir",
                cmd.startsWith("SaveV23Test") ? "/tmp/lt/files23" : "/tmp/lt/files25"));
        d.mkdirs();
        return d;
    }
}
