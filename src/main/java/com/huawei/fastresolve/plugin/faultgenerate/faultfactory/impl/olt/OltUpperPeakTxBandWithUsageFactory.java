/*
 * FaultGenerateFactory for OltUpperPeakTxBandWithUsageUtil: both create and create15 construct a
 * new instance on each call, so callers never share a generator and get the same class either way.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.olt;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.olt.OltUpperPeakTxBandWithUsageUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class OltUpperPeakTxBandWithUsageFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new OltUpperPeakTxBandWithUsageUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new OltUpperPeakTxBandWithUsageUtil();
    }
}
