package com.drarenor.athena.abt.application.utils;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MyCollectionUtils {

    public static <T, K> Map<K, List<T>> groupingBy(List<T> list, Function<? super T, ? extends K> classifier) {
        return list.stream().collect(Collectors.groupingBy(classifier));
    }

    /**
     * Keys a map by its values for keys, in that order, joined with "&&": keys a and b holding "A1"
     * and "B2" give "A1&&B2".
     */
    public static Function<Map, String> formMapGroupFunctions(List<String> keys) {
        return map -> keys.stream().map(key -> String.valueOf(map.get(key))).collect(Collectors.joining("&&"));
    }
}
