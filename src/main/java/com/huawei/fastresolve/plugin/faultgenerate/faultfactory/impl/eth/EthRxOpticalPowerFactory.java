/*
 * FaultGenerateFactory that builds a new EthRxOpticalPowerUtil for both create and create15; every
 * call returns its own instance and the two methods behave the same.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.eth.EthRxOpticalPowerUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class EthRxOpticalPowerFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new EthRxOpticalPowerUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new EthRxOpticalPowerUtil();
    }
}
