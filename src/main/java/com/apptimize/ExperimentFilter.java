/*
 * Filter whose value for a targeting context is the tag entry stored under this filter's name.
 */
package com.apptimize;

// Tests the tags (variants) the user holds in the named experiment.
class ExperimentFilter extends Filter {
    ExperimentFilter(String experiment, Config config) {
        super(experiment);
    }

    @Override
    Object getValue(TargetingContext context) {
        return context.getTags().get(name);
    }
}
