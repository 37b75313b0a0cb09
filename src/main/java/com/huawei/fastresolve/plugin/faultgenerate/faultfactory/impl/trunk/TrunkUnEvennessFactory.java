/*
 * FaultGenerateFactory that gives a new TrunkUnEvennessUtil from both create and create15, so each
 * call returns its own generator and the two methods behave identically.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.trunk;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.trunk.TrunkUnEvennessUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class TrunkUnEvennessFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new TrunkUnEvennessUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new TrunkUnEvennessUtil();
    }
}
