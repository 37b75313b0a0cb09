/*
 * FaultGenerateFactory that returns a fresh PonTxOpticalPowerUtil from both create and create15,
 * so no generator instance is shared between calls.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.pon.PonTxOpticalPowerUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class PonTxOpticalPowerFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new PonTxOpticalPowerUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new PonTxOpticalPowerUtil();
    }
}
