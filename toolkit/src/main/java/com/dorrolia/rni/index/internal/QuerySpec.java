/*
 * Base class for query spec nodes, dispatched to a QueryVisitor through accept and carrying a
 * nullable isDisMaxFree flag.
 */
package com.dorrolia.rni.index.internal;

public abstract class QuerySpec {
    private final Boolean isDisMaxFree;

    public QuerySpec(Boolean isDisMaxFree) {
        this.isDisMaxFree = isDisMaxFree;
    }

    public abstract <T> T accept(QueryVisitor<T> visitor);

    public Boolean isDisMaxFree() {
        return isDisMaxFree;
    }
}
