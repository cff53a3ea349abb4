/*
 * An immutable snapshot that the SDK builds and hands to apps: every field is final and only the
 * getters are public.
 */
package com.apptimize;

import java.util.Date;

// A test the user is enrolled in: its variant, its dates and whether the user has taken part.
public final class ApptimizeTestInfo {
    private final String testName;
    /**
     * The boxed ids may be null, and the constructor checks nothing.
     */
    private final Long testId;
    private final String enrolledVariantName;
    private final Long enrolledVariantId;
    private final Date testEndedDate;
    private final Date testStartedDate;
    private final boolean participated;

    /**
     * Package-private, so only the SDK creates these; the parameters put the end date before the
     * start date, and callers must match that order.
     */
    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId,
                      Date testEndedDate, Date testStartedDate, boolean participated) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testEndedDate = testEndedDate;
        this.testStartedDate = testStartedDate;
        this.participated = participated;
    }

    public String getTestName() { return testName; }
    public Long getTestId() { return testId; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public Long getEnrolledVariantId() { return enrolledVariantId; }
    public Date getTestEndedDate() { return testEndedDate; }
    public Date getTestStartedDate() { return testStartedDate; }
    public boolean userHasParticipated() { return participated; }
}
