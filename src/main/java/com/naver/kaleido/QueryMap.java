/*
 * Stores query strings for lookup by api id, or for running all of them in insertion order.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Holds all queries, and the queries added with an api id keyed by that id.
class QueryMap {
    private Map<String, String> queryMap = new HashMap<>();
    private List<String> queries = new ArrayList<>();

    public QueryMap() { }

    public String get(String apiId) {
        String findQuery = queryMap.get(apiId);
        // An unknown id throws KaleidoRuntimeException rather than returning null.
        if(findQuery == null) {
            throw new KaleidoRuntimeException("No query exists");
        }
        return findQuery;
    }

    public String get(String apiId, Object... formatArgs ) {
        String query = get(apiId);
        // The stored query is a String.format pattern whose placeholders are filled from
        // formatArgs.
        return String.format(query, formatArgs);
    }

    public List<String> getAllQueries() {
        // Returns the live list, so a caller's changes alter this object.
        return queries;
    }

    public void addQuery(String apiId, String query) {
        if(query == null) {
            return;
        }

        // Null or blank queries are skipped; a repeated api id replaces the keyed entry while the
        // list keeps both copies.
        if( query.trim().isEmpty() ) {
            return;
        }

        queries.add(query);
        if( apiId != null) {
            queryMap.put(apiId, query);
        }
    }

    public void clear() {
        queries.clear();
        queryMap.clear();
    }
}
