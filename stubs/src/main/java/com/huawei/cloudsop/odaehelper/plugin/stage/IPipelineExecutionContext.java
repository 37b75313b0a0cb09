/*
 * Stand-in for the ODAE host API (not available from any registry); not the maker's code.
 * Only the members that the FastResolve plug-ins call are written.
 */
package com.huawei.cloudsop.odaehelper.plugin.stage;

public interface IPipelineExecutionContext {
    String getProperty(String key);
}
