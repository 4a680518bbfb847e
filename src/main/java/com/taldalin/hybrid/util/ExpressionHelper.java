/*
 * Evaluates script and template text against a map of named values with one shared engine. run
 * picks a template or a script from the first character and evaluates it against a context over
 * params. Property access on org.json values is routed by JsonStrategy to JsonResolver, whose
 * JsonGet and JsonSet read and write keys and indexes. The engine caches these accessors. Before a
 * cached accessor is reused, its tryInvoke checks it against the current object and identifier
 * through matches.
 */
package com.taldalin.hybrid.util;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlOperator;
import org.apache.commons.jexl3.JxltEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.apache.commons.jexl3.introspection.JexlPropertyGet;
import org.apache.commons.jexl3.introspection.JexlPropertySet;
import org.apache.commons.jexl3.introspection.JexlUberspect;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the JEXL 3 text of logics, SQL templates and path templates.
 * <ul>
 * <li>Text starting with "$" is a template: the rest is rendered to a String, each
 * <code>${expr}</code> replaced by its value.</li>
 * <li>Any other text is a script; the value of its last statement is returned.</li>
 * </ul>
 * The names in params are the script's variables. Scripts may call any public method of the
 * objects they get (the services), read and write Map/List entries, and read and write
 * org.json.JSONObject keys (<code>data.name</code>, <code>data['name']</code>; a missing key or
 * JSON null reads as null) and JSONArray items (<code>rows[0]</code>). An error is thrown as an
 * unchecked JexlException, or, when a method the script calls fails, as that method's exception
 * (a checked one wrapped in a RuntimeException with its message).
 */
public class ExpressionHelper {

    /**
     * strict(false) and safe(true) make unknown variables and navigation through null yield null
     * instead of failing. silent(false) still lets real errors escape as exceptions. Up to 512
     * parsed expressions are cached, so repeated texts skip parsing.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED)
            .strategy(new JsonStrategy())
            .strict(false)
            .safe(true)
            .silent(false)
            .cache(512)
            .create();

    /**
     * The template engine is built from ENGINE, so templates get the same permissions, JSON access
     * and cache as scripts.
     */
    private static final JxltEngine JXLT = ENGINE.createJxltEngine();

    /**
     * text must not be null, because startsWith is called on it. The MapContext works on the
     * caller's params map itself, so a top-level assignment in a script is visible in that map
     * afterwards.
     */
    public static Object run(String text, Map<String, Object> params) {
        JexlContext context = new MapContext(params);
        if (text.startsWith("$")) {
            // Example: "$id = ${id}" with id 7 in params drops the leading "$" and renders "id =
            // 7".
            JxltEngine.Template template = JXLT.createTemplate(text.substring(1));
            StringWriter writer = new StringWriter();
            template.evaluate(context, writer);
            return writer.toString();
        }
        try {
            return ENGINE.createScript(text).execute(context);
        } catch (JexlException e) {
            // A service method that failed: its own exception tells the page what went wrong.
            Throwable cause = e.getCause();
            // Only causes that are not a JexlException are unwrapped. A nested JexlException, or
            // no cause at all, falls through to rethrowing e itself.
            if (cause instanceof RuntimeException && !(cause instanceof JexlException)) throw (RuntimeException) cause;
            if (cause instanceof Exception && !(cause instanceof JexlException)) throw new RuntimeException(cause.getMessage(), cause);
            throw e;
        }
    }

    /**
     * JSONObject and JSONArray members are resolved by key/index; everything else as JEXL does by
     * default.
     */
    private static class JsonStrategy implements JexlUberspect.ResolverStrategy {
        /**
         * JsonResolver comes first and the POJO resolvers follow. An identifier it declines, such
         * as a method name or a non-numeric index on a JSONArray, still resolves as a bean
         * property. The list is built once, made unmodifiable and shared by every lookup.
         */
        private static final List<JexlUberspect.PropertyResolver> JSON = jsonResolvers();

        private static List<JexlUberspect.PropertyResolver> jsonResolvers() {
            List<JexlUberspect.PropertyResolver> list = new ArrayList<JexlUberspect.PropertyResolver>();
            list.add(new JsonResolver());
            list.addAll(JexlUberspect.POJO);
            return Collections.unmodifiableList(list);
        }

        @Override
        public List<JexlUberspect.PropertyResolver> apply(JexlOperator op, Object obj) {
            // The operator is ignored for JSON values. Every other object, including Map and List,
            // gets JEXL's default resolver order.
            if (obj instanceof JSONObject || obj instanceof JSONArray) {
                return JSON;
            }
            return JexlUberspect.JEXL_STRATEGY.apply(op, obj);
        }
    }

    private static class JsonResolver implements JexlUberspect.PropertyResolver {
        @Override
        public JexlPropertyGet getPropertyGet(JexlUberspect uber, Object obj, Object identifier) {
            // Any non-null identifier becomes a String key, so data[1] on a JSONObject reads the
            // key "1". A JSONArray needs a Number, which is truncated by intValue.
            if (obj instanceof JSONObject && identifier != null) {
                return new JsonGet(identifier.toString());
            }
            if (obj instanceof JSONArray && identifier instanceof Number) {
                return new JsonGet(((Number) identifier).intValue());
            }
            return null;
        }

        @Override
        public JexlPropertySet getPropertySet(JexlUberspect uber, Object obj, Object identifier, Object arg) {
            if (obj instanceof JSONObject && identifier != null) {
                return new JsonSet(identifier.toString());
            }
            if (obj instanceof JSONArray && identifier instanceof Number) {
                return new JsonSet(((Number) identifier).intValue());
            }
            return null;
        }
    }

    /**
     * opt returns null for a missing key or an out-of-range index, and JSON null arrives as
     * JSONObject.NULL. Mapping NULL here makes all three read as null in a script.
     */
    private static Object fromJson(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * A null key selects array mode. Example: a JsonGet cached for key "name" that later meets a
     * JSONArray, or the key "id", returns false. The accessor then reports TRY_FAILED and the
     * engine resolves the access again.
     */
    private static boolean matches(Object obj, Object identifier, String key, int index) {
        if (key != null) {
            return obj instanceof JSONObject && identifier != null && key.equals(identifier.toString());
        }
        return obj instanceof JSONArray && identifier instanceof Number && ((Number) identifier).intValue() == index;
    }

    private static class JsonGet implements JexlPropertyGet {
        private final String key;
        private final int index;

        JsonGet(String key) {
            this.key = key;
            this.index = -1;
        }

        JsonGet(int index) {
            this.key = null;
            this.index = index;
        }

        @Override
        public Object invoke(Object obj) {
            if (key != null) {
                return fromJson(((JSONObject) obj).opt(key));
            }
            return fromJson(((JSONArray) obj).opt(index));
        }

        @Override
        public Object tryInvoke(Object obj, Object identifier) throws JexlException.TryFailed {
            if (!matches(obj, identifier, key, index)) {
                return JexlEngine.TRY_FAILED;
            }
            return invoke(obj);
        }

        @Override
        public boolean tryFailed(Object rval) {
            return rval == JexlEngine.TRY_FAILED;
        }

        @Override
        public boolean isCacheable() {
            return true;
        }
    }

    private static class JsonSet implements JexlPropertySet {
        private final String key;
        private final int index;

        JsonSet(String key) {
            this.key = key;
            this.index = -1;
        }

        JsonSet(int index) {
            this.key = null;
            this.index = index;
        }

        @Override
        public Object invoke(Object obj, Object arg) throws Exception {
            // A null value is stored as JSONObject.NULL, so the key stays present and reads back
            // as null through fromJson. The assigned value arg is returned as the value of the
            // assignment expression.
            Object value = arg == null ? JSONObject.NULL : arg;
            if (key != null) {
                ((JSONObject) obj).put(key, value);
            } else {
                ((JSONArray) obj).put(index, value);
            }
            return arg;
        }

        @Override
        public Object tryInvoke(Object obj, Object identifier, Object arg) throws JexlException.TryFailed {
            if (!matches(obj, identifier, key, index)) {
                return JexlEngine.TRY_FAILED;
            }
            try {
                return invoke(obj, arg);
            } catch (Exception e) {
                // Let the interpreter take the regular path, which reports the error.
                return JexlEngine.TRY_FAILED;
            }
        }

        @Override
        public boolean tryFailed(Object rval) {
            return rval == JexlEngine.TRY_FAILED;
        }

        @Override
        public boolean isCacheable() {
            return true;
        }
    }
}
