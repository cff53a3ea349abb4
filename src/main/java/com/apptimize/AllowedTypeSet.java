/*
 * A HashSet filled in its constructor, so every instance starts with the same entries.
 */
package com.apptimize;

import java.util.HashSet;

// The names of the view properties whose values are image URIs; the names are hidden strings.
class AllowedTypeSet extends HashSet<String> {

    AllowedTypeSet() {
        add("");
    }
}
