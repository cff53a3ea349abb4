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

    static MatchSpecificity create(List<Attribute> remainder, List<Action> actions, Attribute attribute, int evaluation) {
        MatchSpecificity node = new MatchSpecificity(attribute);
        node.addPath(remainder, actions, 0, evaluation);
        return node;
    }

    // Places the rest of the path from index level below this node; a new evaluation drops the old actions.
    void addPath(List<Attribute> key, List<Action> value, int level, int evaluation) {
        if (this.evaluation == null || this.evaluation != evaluation) {
            this.evaluation = evaluation;
            this.actions = new ArrayList<>();
        }
        if (level == key.size()) {
            actions.addAll(value);
        } else {
            children.addPath(key, value, level, evaluation);
        }
    }

    // Keeps this node, pruned below, only if the given evaluation reached it.
    boolean retainMatching(int evaluation) {
        if (this.evaluation != evaluation) {
            return false;
        }
        ConditionSet.access$600(children, evaluation);
        return true;
    }

    // accessors ConditionSet uses
    static Integer _access$000(MatchSpecificity node) {
        return node.evaluation;
    }

    static List<Action> _access$100(MatchSpecificity node) {
        return node.actions;
    }

    static Attribute _access$200(MatchSpecificity node) {
        return node.attribute;
    }

    static ConditionSet _access$300(MatchSpecificity node) {
        return node.children;
    }
}
