// Stand-in for the maker's path library class com.af.path.Program: parses a path program into a
// Delegate. The stand-in's grammar:
//
//     program   := entity | entity "[" condition "]"
//     entity    := a name of the ORM meta (letters, digits, '_')
//     condition := SQL text used verbatim as the WHERE clause (may itself hold brackets)
//
// e.g. "t_user" or "t_user[f_age > 20 and f_name like 'A%']". Surrounding white space is ignored;
// anything else throws IllegalArgumentException.
package com.af.path;

public class Program {
    private final String text;

    public Program(String pathText) {
        this.text = pathText;
    }

    public Delegate parse() {
        String s = text == null ? "" : text.trim();
        String entity = s;
        String condition = null;
        int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]")) {
                throw new IllegalArgumentException("路径缺少 ]: " + text);
            }
            entity = s.substring(0, open).trim();
            condition = s.substring(open + 1, s.length() - 1).trim();
        }
        if (!entity.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("路径实体名无效: " + text);
        }
        return new Delegate(entity, condition);
    }
}
