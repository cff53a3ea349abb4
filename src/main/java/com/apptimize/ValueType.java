/*
 * Plain constants with no data; callers branch on which one they get.
 */
package com.apptimize;

// The kind of value a Condition holds, decided by its operator.
enum ValueType {
    SCALAR, LIST, SET, MAP, COMPOUND, STORE_KEY, INVALID
}
