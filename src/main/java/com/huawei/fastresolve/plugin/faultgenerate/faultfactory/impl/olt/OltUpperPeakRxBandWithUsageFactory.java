/*
 * FaultGenerateFactory for OltUpperPeakRxBandWithUsageUtil: create and create15 both construct and
 * return a new instance, so the two entry points produce the same generator class each time.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.olt;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.olt.OltUpperPeakRxBandWithUsageUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class OltUpperPeakRxBandWithUsageFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new OltUpperPeakRxBandWithUsageUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new OltUpperPeakRxBandWithUsageUtil();
    }
}
