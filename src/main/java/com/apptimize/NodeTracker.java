/*
 * Used as a Visitor while the rule tree is walked: visit records the test being entered and
 * computes the bucket, leave clears the test, and isAllocated is asked between the two.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

// Tracks the test being walked and the user's bucket (0-99) in it, from the builder's scope.
class NodeTracker extends Operation<NodeTracker, RuntimeFlags> implements Visitor {
    ScopedOperationBuilder builder;
    ActionMessage.Test current;
    private int bucket;

    @Override
    public boolean visit(RuleNode node) {
        if (node instanceof ActionMessage.Test) {
            current = (ActionMessage.Test) node;
            CRC32 crc = new CRC32();
            crc.update((builder.scope + '/' + current.id).getBytes(StandardCharsets.UTF_8));
            // CRC32 gives a non-negative value, so the remainder is 0-99, and the same scope and
            // id always give the same bucket.
            bucket = (int) (crc.getValue() % 100);
        }
        return true;
    }

    @Override
    public void leave(RuleNode node) {
        if (node == current) {
            current = null;
        }
    }

    // the variants take the buckets in their order, each as many as its percent
    boolean isAllocated(VariantInfo variant) {
        // Example: percents 30 and 50 take buckets 0-29 and 30-79, so a user in bucket 85 is in
        // neither. A variant that is not in the test returns false.
        int start = 0;
        for (VariantInfo each : current.variants) {
            if (each == variant) {
                return bucket >= start && bucket < start + each.getPercent();
            }
            start += each.getPercent();
        }
        return false;
    }
}
