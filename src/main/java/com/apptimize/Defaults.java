/*
 * Builds one shared default result once, when the class is first loaded.
 */
package com.apptimize;

// What a request context takes when nothing has been collected for it.
final class Defaults {
    static final ResultCollector DEFAULT = ResultCollector.create().getResult();
}
