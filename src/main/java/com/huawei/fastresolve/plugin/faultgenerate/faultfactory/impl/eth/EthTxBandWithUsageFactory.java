/*
 * FaultGenerateFactory whose create and create15 each return a new EthTxBandWithUsageUtil, so no
 * instance is reused between calls or between the two methods.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.eth.EthTxBandWithUsageUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class EthTxBandWithUsageFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new EthTxBandWithUsageUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new EthTxBandWithUsageUtil();
    }
}
