/*
 * A StartupLock backed by an exclusive file lock. acquire opens and truncates the lock file,
 * blocks until it holds a lock on the whole file, then writes the current process id into it.
 * release closes the stream, which frees the lock. The open stream is the only state, so calls
 * must pair up; a release with no stream held just logs a warning.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ProcessLockFile extends StartupLock {

    private static final String logMessage;

    private File lockFile;
    private FileOutputStream lockStream;

    public ProcessLockFile(File lockFile) {
        this.lockFile = lockFile;
    }

    @Override
    public void acquire() {
        try {
            // Opening without append truncates the file, so earlier contents are gone before the
            // lock is even held.
            this.lockStream = new FileOutputStream(this.lockFile);
            // FileChannel.lock blocks until an exclusive lock on the whole file is obtained; the
            // returned lock is not kept because closing lockStream releases it.
            this.lockStream.getChannel().lock();

            // The writer is flushed but not closed, since closing it would close lockStream and
            // drop the lock.
            OutputStreamWriter writer = new OutputStreamWriter(this.lockStream);
            writer.write(String.valueOf(android.os.Process.myPid()));
            writer.flush();
        } catch (Throwable e) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void release() throws IOException {
        if (this.lockStream == null) {
            Logger.warn(StartupLock.TAG, logMessage);
            return;
        }
        // Closing the stream closes its channel and so releases the file lock; clearing the field
        // makes a second release only log.
        this.lockStream.close();
        this.lockStream = null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable keeps its real type; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decrypt(String encoded) {
        // XORs each character with one of five keys picked by index modulo 5 and interns the
        // result.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        logMessage = decrypt("");
    }
}
