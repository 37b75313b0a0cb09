/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odaehelper.plugin.schema;

import java.io.Serializable;

public class SchemaField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    private final SchemaFieldType dataType;

    public SchemaField(String name, SchemaFieldType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public SchemaFieldType getDataType() {
        return dataType;
    }
}
