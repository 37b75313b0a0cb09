/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odaehelper.plugin.stage.analytics;

import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.stage.IStageConfiguration;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;

import java.io.Serializable;
import java.util.Map;

import org.apache.spark.streaming.api.java.JavaDStream;

public interface ISparkStreamAnalytics extends Serializable {
    void setSparkSession(IDataInput<JavaDStream<StructuredRecord>> input);

    void setSparkSession(Map<String, IDataInput<JavaDStream<StructuredRecord>>> input);

    void initializePlugin(IStageConfiguration pluginConfiguration);

    void transform();

    void close();
}
