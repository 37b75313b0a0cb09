/*
 * FaultGenerateFactory that answers both create and create15 with a new EthRxBandWithUsageUtil, so
 * a fresh generator is made on every call with no state kept.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.eth.EthRxBandWithUsageUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class EthRxBandWithUsageFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new EthRxBandWithUsageUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new EthRxBandWithUsageUtil();
    }
}
