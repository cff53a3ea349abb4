/*
 * Writes debug-build diagnostic entries as JSON to an append-only file in the app's files
 * directory. setup stores the config and context, enable and disable switch the shared logging
 * flag, and the log methods build JSON objects and hand them to writeEntry. writeEntry opens the
 * file lazily on its first entry, records the session id, and writes the indented JSON one line at
 * a time. Each line is prefixed with a class tag, the session id and a running counter. Every
 * public method returns at once when BuildConfig.DEBUG is false.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileEventLogger
{
    private static final String TAG = FileEventLogger.class.getSimpleName();

    /**
     * Read only when the file is opened, to get the session id.
     */
    private static Config config;
    /**
     * Needed for the files directory; until setup stores it, writeEntry drops entries.
     */
    private static Context context;
    private static boolean logging = false;
    /**
     * Null until the first entry after enabling; disable closes it and sets it back to null.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Counts lines across all entries; disable does not reset it.
     */
    private static int lineCounter = 0;
    private static String sessionId = "";
    /**
     * Keys, the file name, the charset, separators and messages, picked by index.
     */
    private static final String[] STRINGS;

    static
    {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("")
        };
    }

    // Reverses the XOR obfuscation of a string constant
    private static String decode(String encoded)
    {
        // Same position-mod-5 XOR scheme, with this class's five keys.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * In non-debug builds nothing is stored, so context stays null.
     */
    public static void setup(final Config appConfig, Context appContext)
    {
        if (!BuildConfig.DEBUG)
        {
            return;
        }
        config = appConfig;
        context = appContext;
    }
    public static void enable()
    {
        // Nothing is opened here; the file is opened on the next written entry.
        logging = true;
    }
    public static synchronized void disable()
    {
        // The closing message is logged while logging is still true, because logMessage skips
        // everything once the flag is cleared.
        logMessage(STRINGS[22]);
        logging = false;
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                // Squelch.
            }
            finally
            {
                // Cleared even when close fails, so a later entry reopens the file in append mode.
                writer = null;
            }
        }
    }
    public static void logValue(final String value, final Object object)
    {
        if (!BuildConfig.DEBUG)
        {
            return;
        }

        if (logging)
        {
            // A null object is replaced with a fixed placeholder, and entries whose text contains
            // either of two markers are dropped.
            String string = object == null ? STRINGS[12] : object.toString();
            if (string.contains(STRINGS[11]) || string.contains(STRINGS[13]))
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject()
                        .put(value, string);
                writeEntry("", json);
            }
            catch (JSONException e)
            {
                // Swallow JSON exceptions
                writeEntry("", new JSONObject());
            }
        }
    }
    public static void logValueWithStack(final String value, final Object object)
    {

        if (!BuildConfig.DEBUG)
        {
            return;
        }

        if (logging)
        {
            String string = object == null ? STRINGS[20] : object.toString();
            if (string.contains(STRINGS[21]))
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject()
                        .put(value, string)
                        .put(STRINGS[19], Arrays.toString(Thread.currentThread().getStackTrace()));
                writeEntry("", json);
            }
            catch (JSONException e)
            {
                // Swallow JSON exceptions
                writeEntry("", new JSONObject());
            }
        }
    }
    public static void logMessage(final String string)
    {
        if (!BuildConfig.DEBUG)
        {
            return;
        }

        if (logging)
        {
            try
            {
                JSONObject json = new JSONObject()
                        .put(STRINGS[15], string)
                        .put(STRINGS[14], Arrays.toString(Thread.currentThread().getStackTrace()));
                writeEntry("", json);
            }
            catch (JSONException e)
            {
                // Swallow JSON exceptions
                writeEntry("", new JSONObject());
            }
        }
    }
    public static void logList(final String string, final List<Rule> rlist)
    {
        int flag = ListFlags.flag;
        if (!BuildConfig.DEBUG)
        {
            return;
        }
        if (logging)
        {
            try
            {
                JSONArray rulesJson = new JSONArray();
                // A null list throws a NullPointerException here, which the JSONException handler
                // below does not catch.
                for (Rule rule : rlist)
                {
                    rulesJson.put(rule.toJson());
                    if (flag != 0)
                    {
                        break;
                    }
                }
                JSONObject json = new JSONObject()
                        .put(STRINGS[18], string)
                        .put(STRINGS[16], Arrays.toString(Thread.currentThread().getStackTrace()))
                        .put(STRINGS[17], rulesJson);
                writeEntry("", json);
            }
            catch (JSONException e)
            {
                // Swallow JSON exceptions
                writeEntry("", new JSONObject());
            }
        }
    }
    /**
     * Synchronized because the writer, session id and line counter are shared by all callers.
     */
    public static synchronized void writeEntry(String abbreviatedClassName, JSONObject j)
    {

        if (!BuildConfig.DEBUG)
        {
            return;
        }
        if (logging)
        {
            // Entries logged before setup are dropped, not queued.
            if (context == null)
            {
                // not set up yet
                return;
            }

            if (writer == null)
            {
                try
                {
                    Logger.debug(TAG, STRINGS[4] + context.getFilesDir().getAbsolutePath());
                    File f = new File(context.getFilesDir().getAbsolutePath(), STRINGS[2]);
                    // The true flag opens in append mode, so entries from earlier runs stay in the
                    // file.
                    writer = new OutputStreamWriter(new FileOutputStream(f, true), STRINGS[10]);
                    System.out.println(STRINGS[1] + writer + STRINGS[3] + f);
                    // Any failure in this block, including a missing config, is logged below; the
                    // entry is still written if the writer was opened before the failure.
                    sessionId = config.getSession().getId();
                    // This re-enters writeEntry on the same thread, which the reentrant monitor
                    // allows; writer is already non-null, so the session line is written before
                    // the current entry.
                    logMessage(STRINGS[6] + sessionId);
                }
                catch (Exception e)
                {
                    Logger.error(TAG, STRINGS[0], e);
                }
            }

            if (writer != null)
            {
                try
                {
                    // One log line per line of the indented JSON
                    String str = j.toString(4);
                    String[] lines = str.split(STRINGS[5]);
                    for (int i = 0; i < lines.length; i++)
                    {
                        // For example, tag "X", session "abc" and counter 7 give "Xabc7", then the
                        // separator, then the JSON line.
                        String line = abbreviatedClassName + sessionId + "" + lineCounter + STRINGS[9] + lines[i];
                        lineCounter++;
                        if (writer != null)
                        {
                            try
                            {
                                writer.write(line + "\n");
                            }
                            catch (Exception e)
                            {
                                // Ignore write failures
                            }
                        }
                    }
                    try
                    {
                        // Flushing after each entry keeps the file current if the process ends.
                        writer.flush();
                    }
                    catch (Exception e)
                    {
                        // Ignore flush failures
                    }
                }
                catch (JSONException e)
                {
                    Logger.error(TAG, STRINGS[8] + abbreviatedClassName + STRINGS[7] + j, e);
                }
            }
        }

    }
}
