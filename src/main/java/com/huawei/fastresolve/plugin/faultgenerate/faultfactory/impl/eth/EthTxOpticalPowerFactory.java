/*
 * FaultGenerateFactory that hands out a new EthTxOpticalPowerUtil from both create and create15;
 * the factory holds no state, so calls are independent.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.eth.EthTxOpticalPowerUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class EthTxOpticalPowerFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new EthTxOpticalPowerUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new EthTxOpticalPowerUtil();
    }
}
