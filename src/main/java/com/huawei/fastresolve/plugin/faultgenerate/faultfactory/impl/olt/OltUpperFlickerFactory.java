/*
 * FaultGenerateFactory returning a fresh OltUpperFlickerUtil from both create and create15, so
 * each call yields a separate generator and both methods give the same class.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.olt;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.olt.OltUpperFlickerUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class OltUpperFlickerFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new OltUpperFlickerUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new OltUpperFlickerUtil();
    }
}
