/*
 * FaultGenerateFactory whose create and create15 both return a newly built
 * PonInterfacePackageLossUtil, so every call gives a separate generator of the same class.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.pon;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.pon.PonInterfacePackageLossUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class PonInterfacePackageLossFacotory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new PonInterfacePackageLossUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new PonInterfacePackageLossUtil();
    }
}
