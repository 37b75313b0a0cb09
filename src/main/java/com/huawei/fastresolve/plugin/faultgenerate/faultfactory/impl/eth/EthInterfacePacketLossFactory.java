/*
 * Implements FaultGenerateFactory for EthInterfacePacketLossUtil: create and create15 each build
 * and return a fresh instance of that same class, so the caller gets identical behaviour from
 * both.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.eth.EthInterfacePacketLossUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class EthInterfacePacketLossFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new EthInterfacePacketLossUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new EthInterfacePacketLossUtil();
    }
}
