// Stand-in for the maker's utility class com.af.util.Pair: a column name with its type, as kept in
// the ORM meta (DBMeta, SqlHelper, EntityService). Serializable because the meta maps are
// deep-cloned through serialization; Gson writes the fields as "col" and "type".
package com.af.util;

import java.io.Serializable;

public class Pair implements Serializable {
    private static final long serialVersionUID = 1L;

    public String col;
    public String type;

    public Pair(String col, String type) {
        this.col = col;
        this.type = type;
    }
}
