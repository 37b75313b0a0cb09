/*
 * FaultGenerateFactory that builds a new PonOpticalPositionUtil for both create and create15; no
 * instance is cached, so each call returns its own generator.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.pon.PonOpticalPositionUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class PonOpticalPositionFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new PonOpticalPositionUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new PonOpticalPositionUtil();
    }
}
