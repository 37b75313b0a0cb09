/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odaehelper.plugin.schema;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * One record of a port: the schema and one value per field.
 */
public class StructuredRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SchemaField[] schema;

    private final Object[] values;

    private StructuredRecord(SchemaField[] schema, Object[] values) {
        this.schema = schema;
        this.values = values;
    }

    public static StructuredRecord create(SchemaField[] schema, Object[] values) {
        Object[] copy = new Object[schema.length];
        System.arraycopy(values, 0, copy, 0, Math.min(values.length, schema.length));
        return new StructuredRecord(schema, copy);
    }

    public static StructuredRecord create(SchemaField[] schema, Map<String, Object> values) {
        Object[] copy = new Object[schema.length];
        for (int i = 0; i < schema.length; i++) {
            copy[i] = values.get(schema[i].getName());
        }
        return new StructuredRecord(schema, copy);
    }

    public Object get(String fieldName) {
        for (int i = 0; i < schema.length; i++) {
            if (schema[i].getName().equals(fieldName)) {
                return values[i];
            }
        }
        return null;
    }

    public <T> T toBean(Class<T> clazz) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < schema.length; i++) {
            json.put(schema[i].getName(), values[i]);
        }
        return json.toJavaObject(clazz);
    }

    public Object[] getValues() {
        return values;
    }
}
