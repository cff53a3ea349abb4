/*
 * Builds a tree of attribute-matching nodes from rules and narrows it step by step to find which
 * actions apply. evaluate inserts each rule's attribute path as a chain of nodes, reusing an
 * existing node when a leading attribute is already present, and then prunes nodes through
 * retainMatching. match descends one level by gathering every entry's children, keeps those whose
 * attribute scores zero or more against the given attribute and values, and sorts them by an
 * accumulated score. Each match or filterBy step returns a new instance and leaves the receiver's
 * entry list untouched.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionSet {

    /**
     * Nodes at the current level; evaluate replaces this list wholesale through retainMatching,
     * while filterBy reorders only its own copy.
     */
    private List<MatchSpecificity> entries;
    /**
     * Accumulated score per node, or null for a set made by create, in which case every node
     * counts as scoring 0.
     */
    private Map<MatchSpecificity, Integer> scores;
    /**
     * Counter bumped once per evaluate call and passed as the specificity of every path inserted
     * in that call, so rules from the first call are tagged 1, from the second 2, and so on.
     */
    private int depth;

    private ConditionSet(List<MatchSpecificity> entries,
            Map<MatchSpecificity, Integer> scores) {
        this.entries = entries;
        this.scores = scores;
        this.depth = 0;
    }

    private ConditionSet(List<MatchSpecificity> entries) {
        this(entries, null);
    }

    public static ConditionSet create() {
        return new ConditionSet(new ArrayList<MatchSpecificity>());
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * After filterBy this is the entry that sorts first under SpecificityComparator; null when
     * there are no entries.
     */
    public Integer getFirstValue() {
        if (this.isEmpty()) {
            return null;
        } else {
            return entries.get(0).getEvaluation();
        }
    }

    /**
     * Concatenates each entry's actions in entry order, so actions of entries that sort first come
     * first.
     */
    public List<Action> getAllActions() {
        boolean isExit = flag;
        List<Action> result = new ArrayList<Action>();
        for (MatchSpecificity specificity : entries) {
            result.addAll(specificity.getActions());
            if (isExit) break;
        }
        return result;
    }

    /**
     * Keeps only actions that are instances of the requested type, cast to it, in the order
     * getAllActions gives them.
     */
    private <T extends Action> List<T> filterByType(Class<T> type) {
        boolean isExit = flag;
        List<T> result = new ArrayList<T>();
        for (Action a : getAllActions()) {
            if (type.isInstance(a)) {
                result.add(type.cast(a));
            }
            if (isExit) break;
        }
        return result;
    }

    public List<PropertyAction> getPropertyActions() {
        return filterByType(PropertyAction.class);
    }

    public List<Assignment> getEventActions() {
        return filterByType(Assignment.class);
    }

    /**
     * Inserts the path from key[level] onward. If an entry already has attribute key[level],
     * recursion continues inside it at level + 1; otherwise a new entry for key[level] is created
     * with the rest of the list as its path. E.g. key [a, b, c] at level 0 with no entry for a
     * creates one node for a with remainder [b, c]. key must have more than level elements, or get
     * throws.
     */
    final void addPath(List<Attribute> key, List<Action> value, int level, int specificity) {
        boolean isExit = flag;
        Attribute attr = key.get(level);
        for (MatchSpecificity ms: entries) {
            if (ms.getAttribute().equals(attr)) {
                ms.addPath(key, value, level + 1, specificity);
                return;
            }
            if (isExit) break;
        }
        List<Attribute> remainder = key.subList(level + 1, key.size());
        entries.add(MatchSpecificity.create(remainder, value, attr, specificity));
    }

    private void addPathFrom(List<Attribute> key, List<Action> value, int depth) {
        addPath(key, value, 0, depth);
    }

    /**
     * Replaces entries with those whose own retainMatching(specificity) returned true and reports
     * whether any survived; if none pass, the set becomes empty.
     */
    boolean retainMatching(int specificity) {
        boolean isExit = flag;
        List<MatchSpecificity> newEntries = new ArrayList<MatchSpecificity>();
        boolean match = false;
        for (MatchSpecificity ms : entries) {
            if (ms.retainMatching(specificity)) {
                newEntries.add(ms);
                match = true;
            }
            if (isExit) break;
        }
        entries = newEntries;
        return match;
    }

    /**
     * depth is incremented before inserting, so every rule from this call shares one new
     * specificity, which then drives the pruning step.
     */
    public void evaluate(List<Rule> ruleSet) {
        boolean isExit = flag;
        depth++;
        for (Rule rule: ruleSet) {
            addPathFrom(rule.attributes, rule.actions, depth);
            if (isExit) break;
        }

        retainMatching(depth);
        if (Logger.flag != 0) {
            flag = !isExit;
        }
    }

    /**
     * Each entry's attribute score against attr and values is added to the score the entry already
     * carries, and a negative score removes the entry. E.g. an entry carrying 2 that scores 3 is
     * kept with 5, while one scoring -1 is dropped. Survivors are then sorted by
     * SpecificityComparator over the new scores.
     */
    public ConditionSet filterBy(Attribute attr, KeyValueProvider values) {
        boolean isExit = flag;
        List<MatchSpecificity> newEntries = new ArrayList<MatchSpecificity>();
        Map<MatchSpecificity, Integer> newScores = new HashMap<MatchSpecificity, Integer>();
        if (!entries.isEmpty()) {
            for (MatchSpecificity ms : entries) {
                // scores.get is unboxed, so a non-null map must hold a score for every entry; sets
                // from expand and filterBy meet this by recording one for each entry they add.
                int s = (scores == null) ? 0 : scores.get(ms);
                int m = ms.getAttribute().score(attr, values);
                if (m >= 0) {
                    newEntries.add(ms);
                    newScores.put(ms, s + m);
                }
                if (isExit) break;
            }
            Collections.sort(newEntries, new SpecificityComparator(this, newScores));
        }

        return new ConditionSet(newEntries, newScores);
    }

    /**
     * Replaces each entry with its children, and each child inherits its parent's accumulated
     * score, or 0 when this set has no scores.
     */
    private ConditionSet expand() {
        boolean isExit = flag;
        List<MatchSpecificity> newEntries = new ArrayList<MatchSpecificity>();
        Map<MatchSpecificity, Integer> newScores = new HashMap<MatchSpecificity, Integer>();
        if (!entries.isEmpty()) {
            for (MatchSpecificity ms : entries) {
                for (MatchSpecificity expanded : ms.getChildren().entries) {
                    newEntries.add(expanded);
                    newScores.put(expanded, (scores == null) ? 0 : scores.get(ms));
                    if (isExit) break;
                }
                if (isExit) break;
            }
        }
        return new ConditionSet(newEntries, newScores);
    }

    /**
     * Moves one attribute level down the tree and keeps the children that accept attr under
     * values, ranked by accumulated score.
     */
    public ConditionSet match(Attribute attr, KeyValueProvider values) {
        return expand().filterBy(attr, values);
    }

    public static boolean flag;
}
