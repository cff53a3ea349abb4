/*
 * A Visitor that passes every node that is not a VariantInfo; a variant passes only if ids is
 * empty or holds the variant's id, so an empty set accepts all variants.
 */
package com.apptimize;

import java.util.Set;

// When variant ids are forced (a developer previews variants), accepts only those variants.
class IdFilter extends Operation<IdFilter, RuntimeFlags> implements Visitor {
    final Set<Long> ids;

    IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    boolean isForced() {
        return !ids.isEmpty();
    }

    @Override
    public boolean visit(RuleNode node) {
        return !(node instanceof VariantInfo) || !isForced() || ids.contains(((VariantInfo) node).getId());
    }
}
