/*
 * Implements FaultGenerateFactory by returning a new EthIfQueuePacketLossUtil from both create and
 * create15, so neither method shares an instance and the two differ only in name.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.eth;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.eth.EthIfQueuePacketLossUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class EthIfQueuePacketLossFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new EthIfQueuePacketLossUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new EthIfQueuePacketLossUtil();
    }
}
