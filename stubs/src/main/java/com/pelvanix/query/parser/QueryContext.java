// Stand-in for the maker's query library (not available): query context; only the query source is used.
package com.pelvanix.query.parser;

public class QueryContext {

    public enum QuerySource {
        SAAS_LISTENER
    }
}
