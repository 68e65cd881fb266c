package com.dorrolia.rosette.dm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable list of attributes of one type, e.g. the tokens of a text in text order.
 * @param <T> the item type.
 */
public final class ListAttribute<T extends BaseAttribute> extends AbstractList<T> {
    private final List<T> items;

    private ListAttribute(List<T> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Collects the items of a list attribute.
     * @param <T> the item type.
     */
    public static class Builder<T extends BaseAttribute> {
        private final Class<T> itemType;
        private final List<T> items = new ArrayList<>();

        /**
         * @param itemType the item type; every item added is checked against it, since callers
         *                 also add items through raw types.
         */
        public Builder(Class<T> itemType) {
            this.itemType = itemType;
        }

        public Builder<T> add(T item) {
            items.add(itemType.cast(item));
            return this;
        }

        /**
         * Replaces the items collected so far.
         */
        public Builder<T> setItems(List<T> newItems) {
            items.clear();
            for (T item : newItems) {
                add(item);
            }
            return this;
        }

        public ListAttribute<T> build() {
            return new ListAttribute<>(items);
        }
    }
}
