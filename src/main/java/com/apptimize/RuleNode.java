/*
 * Each node takes a Visitor through accept and gives the nodes beneath it through getChildren.
 */
package com.apptimize;

import java.util.List;

// A node of the metadata's rule tree that a Visitor walks.
interface RuleNode {
    boolean accept(Visitor visitor);

    List<RuleNode> getChildren();
}
