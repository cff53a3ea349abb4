/*
 * fromString matches a wire name exactly, case included, against the constant names; null or an
 * unknown name maps to UNKNOWN instead of throwing as valueOf would.
 */
package com.apptimize;

// The operators a targeting Condition applies; on the wire each is its own name.
enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL, IS_TRUE,
    CONTAINS_MAP, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_UNKNOWN, IS_KNOWN,
    IS_NULL, IS_NOT_NULL, EXISTS, NOT_EXISTS, IS_OPERATOR, IS_NOT_OPERATOR, UNKNOWN;

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
