/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odae.plugin.container;

import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;

/**
 * The data of one port of one stage.
 */
public class DefaultDataContainer<T> implements IDataInput<T>, IDataOutput<T> {
    private final String stage;

    private final String port;

    private final SchemaField[] schema;

    private T data;

    public DefaultDataContainer(String stage, String port, SchemaField[] schema, T data) {
        this.stage = stage;
        this.port = port;
        this.schema = schema;
        this.data = data;
    }

    public String getStage() {
        return stage;
    }

    public String getPort() {
        return port;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public SchemaField[] getSchema() {
        return schema;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }
}
