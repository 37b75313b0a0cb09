/*
 * FaultGenerateFactory whose create and create15 each construct a new PonTxBandWithUsageUtil; the
 * factory keeps no state and the two methods match.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.pon.PonTxBandWithUsageUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class PonTxBandWithUsageFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new PonTxBandWithUsageUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new PonTxBandWithUsageUtil();
    }
}
