/*
 * Immutable record of a test's id and name, one of its variants' id and name, and an optional end
 * time, which ExperimentEngine reads for run notifications, test info and enrolled metadata.
 */
package com.apptimize;

// A variant of a test in the metadata, with its test: what the run listener and the test infos report.
class Experiment {
    private final long testId;
    private final String testName;
    private final long variantId;
    private final String variantName;
    /**
     * Boxed so it can be null; getTestInfo then leaves the end date null.
     */
    private final Long endTime;

    Experiment(long testId, String testName, long variantId, String variantName, Long endTime) {
        this.testId = testId;
        this.testName = testName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.endTime = endTime;
    }

    long getTestId() {
        return testId;
    }

    String getTestName() {
        return testName;
    }

    long getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    Long getEndTime() {
        return endTime;
    }
}
