package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf;

import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

/**
 * Factory for fault generators; both methods return a FaultGenerateInterface.
 */
public interface FaultGenerateFactory {
    /**
     * 构建对象实例
     *
     * @return 对象实例
     */
    FaultGenerateInterface create();

    /**
     * create faultGenerate obj for 1.5
     *
     * @return faultGenerate obj
     */
    FaultGenerateInterface create15();
}
