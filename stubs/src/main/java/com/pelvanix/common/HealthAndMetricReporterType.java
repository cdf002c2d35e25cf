// Stand-in for the maker's common library (not available): metric reporter targets.
package com.pelvanix.common;

public enum HealthAndMetricReporterType {
    DD,
    VRNI
}
