/*
 * A holder filled once by its constructor. The fields are final, but the getters return the very
 * collections passed in, without copies. A caller that changes a returned map, set or list
 * therefore changes this Configuration for everyone holding it.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// The metadata as applied to this user: the values of the variants the user is in, the values of
// instant tests, the variant each value name comes from, the ids of those variants, the keys
// (URLs) the conditions referenced, and the view rules that apply.
class Configuration {
    private final MetaMetaData metaData;
    private final Map<String, StoredValue> variantValues;
    private final Map<String, StoredValue> triggerValues;
    private final Map<String, Long> keyIndex;
    private final Set<Long> featureIds;
    private final Set<String> keys;
    private final List<Rule> rules;

    /**
     * The seven parts are stored as given, with no copying and no null checks, so whoever builds a
     * Configuration must pass finished collections.
     */
    Configuration(MetaMetaData metaData, Map<String, StoredValue> variantValues, Map<String, StoredValue> triggerValues,
                  Map<String, Long> keyIndex, Set<Long> featureIds, Set<String> keys, List<Rule> rules) {
        this.metaData = metaData;
        this.variantValues = variantValues;
        this.triggerValues = triggerValues;
        this.keyIndex = keyIndex;
        this.featureIds = featureIds;
        this.keys = keys;
        this.rules = rules;
    }

    MetaMetaData getMetaData() {
        return metaData;
    }

    Map<String, StoredValue> getVariantValues() {
        return variantValues;
    }

    Map<String, StoredValue> getTriggerValues() {
        return triggerValues;
    }

    Map<String, Long> getKeyIndex() {
        return keyIndex;
    }

    Set<Long> getFeatureIds() {
        return featureIds;
    }

    Set<String> getKeys() {
        return keys;
    }

    List<Rule> getRules() {
        return rules;
    }
}
