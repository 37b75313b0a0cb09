/*
 * FaultGenerateFactory answering both create and create15 with a new PonRxBandWithUsageUtil, so
 * every call yields a fresh generator of the same class.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.pon.PonRxBandWithUsageUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class PonRxBandWithUsageFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new PonRxBandWithUsageUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new PonRxBandWithUsageUtil();
    }
}
