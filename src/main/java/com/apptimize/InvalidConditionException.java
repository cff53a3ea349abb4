/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.apptimize;

// A targeting condition that cannot be evaluated; the experiment it guards is left out.
public class InvalidConditionException extends Exception {
    public InvalidConditionException(String message) {
        super(message);
    }
}
