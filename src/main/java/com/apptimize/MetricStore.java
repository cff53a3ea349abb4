/*
 * Holds named double-valued metrics behind a depth counter: add and set change the counts only
 * once depth is nonzero, which enable or increment provide. The mutators and toJson synchronize on
 * the instance. fromJson and toJson convert to and from a JSON object that holds the depth under
 * one key and the counts as a nested object under another. The keys and log text come from the
 * STRINGS table built in the static initializer.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricStore {
    /**
     * Maps each metric name to its value; fromJson fills it directly, without the depth check.
     */
    private final HashMap<String, Double> counts;
    /**
     * Zero means disabled; create starts at zero, so add and set are ignored until enable or
     * increment raises it.
     */
    private long depth;

    private MetricStore() {
        this.counts = new HashMap<String, Double>();
        this.depth = 0;
    }

    public static MetricStore create() {
        return new MetricStore();
    }

    /**
     * getLong and getJSONObject throw JSONException when a key is missing or has the wrong type,
     * so bad input fails instead of returning a half-filled store.
     */
    public static MetricStore fromJson(JSONObject metricsJson) throws JSONException {
        int mode = RuntimeFlags.mode;
        MetricStore ret = new MetricStore();
        ret.depth = metricsJson.getLong(STRINGS[5]);
        JSONObject countsJson = metricsJson.getJSONObject(STRINGS[4]);
        // Copies the keys of the nested object into counts; a nonzero RuntimeFlags.mode ends the
        // loop after the first key.
        Iterator keyIter = countsJson.keys();
        while (true) {
            if (keyIter.hasNext()) {
                String key = (String) keyIter.next();
                ret.counts.put(key, countsJson.getDouble(key));
                if (mode == 0) {
                    continue;
                }
            }
            break;
        }
        return ret;
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        // Holding the lock while building keeps the depth and counts from one moment.
        ret.put(STRINGS[1], new JSONObject(counts));
        ret.put(STRINGS[0], depth);
        return ret;
    }

    /**
     * Increments the depth by one.
     */
    synchronized void increment() {
        // Going from zero to one is enough for add and set to take effect.
        this.depth += 1;
    }

    /**
     * Enables this MetricStore, setting the depth to one.
     */
    synchronized void enable() {
        // Unlike increment, this brings any larger depth back to one.
        this.depth = 1;
    }


    /**
     * Add to the count for a metric, only if the depth is not zero.
     */
    synchronized void add(String metric, double amount) {
        // At zero depth the update is dropped and only a debug message is logged.
        if (depth == 0) {
            Logger.debug(TAG, STRINGS[3]);
            return;
        }

        Logger.verbose(TAG, STRINGS[2]);

        Double metricVal = counts.get(metric);
        // The first use of a metric stores the amount as given; later calls add to it, so add("x",
        // 2) then add("x", 3) leaves 5.0.
        if (metricVal == null) {
            counts.put(metric, amount);
            if (RuntimeFlags.mode == 0) {
                return;
            }
        }
        counts.put(metric, amount + metricVal);
    }

    /**
     * Set a metric to an arbitrary value, only if the depth is not zero.
     */
    synchronized void set(String metric, double value) {
        if (depth == 0) {
            Logger.debug(TAG, STRINGS[7]);
            return;
        }

        Logger.verbose(TAG, STRINGS[6]);
        // Overwrites any earlier value, so set("x", 4) after those adds leaves 4.0.
        counts.put(metric, value);
    }

    private static final String TAG;
    private static final String[] STRINGS;

    static {
        // Each pass of the outer loop turns literal into a char array, transforms it, interns the
        // result and stores it at index; the switch on prime then picks the next slot.
        String[] strings = new String[8];
        String[] strings2 = strings;
        int index = 0;
        String literal = "";
        int localPrime = -1;
        outer:
        while (true) {
            int prime = localPrime;
            char input[] = literal.toCharArray();
            int length = input.length;
            int i = 0;
            char c;
            // Only a one-char literal starts with the transform step; a literal of any other
            // length meets the length check first, which stores it once i reaches length.
            if (length == 1) {
                c = 0;
            } else {
                c = 1;
            }
            while (true) {
                if (c == 0) {
                    char[] array = input;
                    int t = i;
                    while (true) {
                        char ch = array[t];
                        int index3;

                        // Each char is XORed with one of five key values, chosen by its position
                        // modulo 5, one char per round.
                        switch (i % 5) {
                            case 0:
                                index3 = 21;
                                break;
                            case 1:
                                index3 = 9;
                                break;
                            case 2:
                                index3 = 27;
                                break;
                            case 3:
                                index3 = 24;
                                break;
                            default:
                                index3 = 92;
                        }
                        array[t] = (char) (ch ^ index3);
                        i += 1;

                        if (length != 0) {
                            break;
                        }
                        array = input;
                        t = length;
                    }
                    c = 1;
                    continue;
                }

                if (length <= i) {
                    String decoded = new String(input).intern();
                    // prime starts at -1, so default fills slot 0 and sets prime to 0; each case k
                    // then fills slot k+1, and case 6 fills slot 7, publishes STRINGS and sets TAG
                    // before leaving the loop.
                    switch (prime) {
                        case 0:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 2;
                            literal = "";
                            localPrime = 1;
                            continue outer;
                        case 1:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 3;
                            literal = "";
                            localPrime = 2;
                            continue outer;
                        case 2:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 4;
                            literal = "";
                            localPrime = 3;
                            continue outer;
                        case 3:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 5;
                            literal = "";
                            localPrime = 4;
                            continue outer;
                        case 4:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 6;
                            literal = "";
                            localPrime = 5;
                            continue outer;
                        case 5:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 7;
                            literal = "";
                            localPrime = 6;
                            continue outer;
                        case 6:
                            strings2[index] = decoded;
                            STRINGS = strings;
                            TAG = MetricStore.class.getSimpleName();
                            break outer;
                        default:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 1;
                            literal = "";
                            localPrime = 0;
                            continue outer;
                    }
                }
                c = 0;
            }
        }
    }
}
