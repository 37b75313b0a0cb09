/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odaehelper.plugin.stage.analytics;

import com.huawei.cloudsop.odaehelper.plugin.stage.IStageConfiguration;

import java.io.Serializable;

public interface ISparkBatchAnalytics extends Serializable {
    void initializePlugin(IStageConfiguration pluginConfiguration);

    void transform();

    void close();
}
