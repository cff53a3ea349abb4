/*
 * Finds the directory that holds Logger.class, walks it recursively, and loads every .class file
 * with initialization. Failures are collected instead of stopping at the first one. The test
 * passes only when nothing failed and more than 300 classes were loaded.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Every class of src/main loads and runs its static initializer: the blank string tables decode to blank.
@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    @Test
    public void everyClassLoadsAndInitializes() throws Exception {
        File dir = new File(Logger.class.getResource("Logger.class").toURI()).getParentFile();
        List<String> failed = new ArrayList<>();
        // Going two parents up from the package directory com/apptimize reaches the classes root.
        // That root's path length plus one for the separator is cut from every file path, so
        // root/com/apptimize/Logger.class becomes com.apptimize.Logger.
        int loaded = load(dir, dir.getParentFile().getParentFile().getPath().length() + 1, failed);
        assertTrue("failed: " + failed, failed.isEmpty());
        assertTrue(loaded > 300);
    }

    private static int load(File file, int prefix, List<String> failed) {
        if (file.isDirectory()) {
            int n = 0;
            for (File child : file.listFiles()) n += load(child, prefix, failed);
            return n;
        }
        if (!file.getName().endsWith(".class")) return 0;
        String name = file.getPath().substring(prefix).replace(".class", "").replace(File.separatorChar, '.');
        try {
            // Passing true runs each class's static initializer, not just loading the class.
            Class.forName(name, true, ClassLoadingTest.class.getClassLoader());
        } catch (Throwable t) {
            failed.add(name + ": " + t);
        }
        return 1;
    }
}
