/*
 * Finds the template by the filter's name, fills it from the context's parameters and revision,
 * and reads the store entry keyed by the resulting URL.
 */
package com.apptimize;

// Tests the stored content of the URL that the configuration's named template resolves to.
class UrlFilter extends Filter {
    UrlFilter(String templateKey) {
        super(templateKey);
    }

    @Override
    Object getValue(TargetingContext context) {
        String template = (String) context.getConfiguration().getUrlTemplates().get(name);
        // A missing template or a null built URL yields null instead of a store lookup.
        String url = template == null ? null : Condition.buildUrl(template, context.getParameters(), context.getRevision());
        return url == null ? null : context.getStore().get(url);
    }
}
