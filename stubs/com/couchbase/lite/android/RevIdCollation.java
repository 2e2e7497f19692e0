// Stand-in for the Android storage of Couchbase Lite: the REVID collation of revision ids
// "<generation>-<suffix>", the generation compared as a number, then the suffix as text.
package com.couchbase.lite.android;

import org.sqlite.Collation;

class RevIdCollation extends Collation {

    @Override
    protected int xCompare(String a, String b) {
        int da = a.indexOf('-'), db = b.indexOf('-');
        if (da < 0 || db < 0) {
            return a.compareTo(b);
        }
        int c = Long.compare(Long.parseLong(a.substring(0, da)), Long.parseLong(b.substring(0, db)));
        return c != 0 ? c : a.substring(da + 1).compareTo(b.substring(db + 1));
    }
}
