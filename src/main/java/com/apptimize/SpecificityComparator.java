/*
 * Orders MatchSpecificity values ascending by the Integer score each one maps to in the supplied
 * map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<MatchSpecificity> {
    final ConditionSet conditionSet;
    final Map matchSpecificities;

    SpecificityComparator(ConditionSet conditionSet, Map matchSpecificities) {
        this.conditionSet = conditionSet;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(MatchSpecificity s1, MatchSpecificity s2) {
        // A value missing from the map gives null here, and compareTo then throws
        // NullPointerException.
        Integer firstScore = (Integer) matchSpecificities.get(s1);
        Integer secondScore = (Integer) matchSpecificities.get(s2);

        return firstScore.compareTo(secondScore);
    }
}
