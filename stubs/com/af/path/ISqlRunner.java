// Stand-in for the maker's path library interface com.af.path.ISqlRunner: runs one SELECT and
// returns its rows as column -> value maps (the app's SqlExecutor implements it).
package com.af.path;

import java.util.List;
import java.util.Map;

public interface ISqlRunner {
    List<Map<String, Object>> queryToList(String sql);
}
