/*
 * FaultGenerateFactory for TrunkFlowOverLimitUtil: create and create15 each return a new instance,
 * so both entry points produce the same generator class with no reuse.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.trunk;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.trunk.TrunkFlowOverLimitUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class TrunkFlowOverLimitFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new TrunkFlowOverLimitUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new TrunkFlowOverLimitUtil();
    }
}
