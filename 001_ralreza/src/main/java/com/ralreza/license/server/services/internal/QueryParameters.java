/*
 * Builds the name-to-value map for named query parameters with a fluent with/and chain.
 */
package com.ralreza.license.server.services.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QueryParameters
{
    /**
     * Insertion-ordered map; a repeated name replaces the earlier value.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    private QueryParameters(String name, Object value)
    {
        parameters.put(name, value);
    }

    public static QueryParameters with(String name, Object value)
    {
        return new QueryParameters(name, value);
    }

    public QueryParameters and(String name, Object value)
    {
        parameters.put(name, value);
        // Returns this, so calls chain as with("a", x).and("b", y).
        return this;
    }

    public Map<String, Object> getParameters()
    {
        // Returns the internal map itself, not a copy.
        return parameters;
    }
}
