/*
 * Rules are added path by path: create builds a node and hands it the rest of the path, addPath
 * either stores the actions at the path's end or passes the path down to the children
 * ConditionSet, and retainMatching later prunes the nodes that the latest evaluation did not
 * reach.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// A node of ConditionSet's rule tree: one path segment, the actions of the rules that end here, the
// tree of the longer rules below, and the evaluation that last reached it.
class MatchSpecificity {
    private final Attribute attribute;
    private final ConditionSet children = ConditionSet.create();
    private List<Action> actions = new ArrayList<>();
    private Integer evaluation;

    private MatchSpecificity(Attribute attribute) {
        this.attribute = attribute;
    }

    static MatchSpecificity create(List<Attribute> remainder, List<Action> ruleActions, Attribute attribute, int evaluation) {
        MatchSpecificity node = new MatchSpecificity(attribute);
        node.addPath(remainder, ruleActions, 0, evaluation);
        return node;
    }

    // Places the rest of the path from index level below this node; a new evaluation drops the old actions.
    void addPath(List<Attribute> path, List<Action> ruleActions, int level, int evaluation) {
        // A node first reached in a new evaluation starts with an empty action list, so actions
        // never carry over between evaluations; within one evaluation they accumulate. For
        // example, a node holding [a] from evaluation 3 that is reached with evaluation 4 and
        // actions [b] ends with [b].
        if (this.evaluation == null || this.evaluation != evaluation) {
            this.evaluation = evaluation;
            this.actions = new ArrayList<>();
        }
        // level equal to path.size means the rule ends at this node; create passes level 0, so an
        // empty remainder stores the actions on the new node itself.
        if (level == path.size()) {
            actions.addAll(ruleActions);
        } else {
            children.addPath(path, ruleActions, level, evaluation);
        }
    }

    // Keeps this node, pruned below, only if the given evaluation reached it.
    boolean retainMatching(int evaluation) {
        // The Integer field is unboxed for this comparison; create always sets it through addPath
        // before this can run, so it is never null here.
        if (this.evaluation != evaluation) {
            return false;
        }
        children.retainMatching(evaluation);
        return true;
    }

    Integer getEvaluation() {
        return evaluation;
    }

    List<Action> getActions() {
        return actions;
    }

    Attribute getAttribute() {
        return attribute;
    }

    ConditionSet getChildren() {
        return children;
    }
}
