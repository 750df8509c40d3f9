package de.rendavia.mticket.common;

import java.util.ArrayList;
import java.util.List;

public final class ListPartitioner {

    private ListPartitioner() {
    }

    /** Consecutive parts of at most size items, in order; none for an empty list. */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    public static <T> List<T> asList(T[] items) {
        List<T> list = new ArrayList<>(items.length);
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    /** The items of the list, with the items of nested lists in their place. */
    public static List<Object> flatten(List<?> list) {
        List<Object> flat = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof List) {
                flat.addAll(flatten((List<?>) item));
            } else {
                flat.add(item);
            }
        }
        return flat;
    }
}
