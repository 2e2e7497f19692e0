// Stand-in for the Android storage of Couchbase Lite: the JSON, JSON_ASCII and JSON_RAW collations
// of view keys. Values order by type (null < false < true < numbers < strings < arrays < objects),
// numbers by value, arrays and objects member by member with the shorter first. JSON compares
// strings in ICU root order (case-insensitive first, lowercase before uppercase); JSON_ASCII and
// JSON_RAW compare them by code unit.
package com.couchbase.lite.android;

import android.icu.text.Collator;
import android.icu.util.ULocale;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.sqlite.Collation;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class JsonCollation extends Collation {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Collator UNICODE = Collator.getInstance(ULocale.ROOT).freeze();

    private final boolean unicode;

    JsonCollation(boolean unicode) {
        this.unicode = unicode;
    }

    @Override
    protected int xCompare(String a, String b) {
        try {
            return compare(MAPPER.readValue(a, Object.class), MAPPER.readValue(b, Object.class));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private int compare(Object a, Object b) {
        int rank = rank(a);
        if (rank != rank(b)) {
            return Integer.compare(rank, rank(b));
        }
        switch (rank) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                return compareStrings((String) a, (String) b);
            case 5:
                return compareLists((List<?>) a, (List<?>) b);
            case 6:
                return compareMaps((Map<?, ?>) a, (Map<?, ?>) b);
            default:
                return 0;
        }
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value.equals(Boolean.FALSE)) return 1;
        if (value.equals(Boolean.TRUE)) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        return 6;
    }

    private int compareStrings(String a, String b) {
        int c = unicode ? UNICODE.compare(a, b) : 0;
        return c != 0 ? c : a.compareTo(b);
    }

    private int compareLists(List<?> a, List<?> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int c = compare(a.get(i), b.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(a.size(), b.size());
    }

    private int compareMaps(Map<?, ?> a, Map<?, ?> b) {
        Iterator<? extends Map.Entry<?, ?>> ia = a.entrySet().iterator();
        Iterator<? extends Map.Entry<?, ?>> ib = b.entrySet().iterator();
        while (ia.hasNext() && ib.hasNext()) {
            Map.Entry<?, ?> ea = ia.next(), eb = ib.next();
            int c = compareStrings((String) ea.getKey(), (String) eb.getKey());
            if (c == 0) c = compare(ea.getValue(), eb.getValue());
            if (c != 0) return c;
        }
        return Integer.compare(a.size(), b.size());
    }
}
