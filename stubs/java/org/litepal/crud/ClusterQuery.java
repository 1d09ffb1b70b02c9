/*
 * Stand-in for the LitePal ORM (org.litepal), which the build takes from no registry: a small working
 * replacement over Android's SQLite. This is the query that DataSupport.order(..) starts.
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private final String orderBy;

    ClusterQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * All rows of the class's table in the given order, e.g. "sortIndex asc".
     */
    public <T extends DataSupport> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, orderBy);
    }
}
