/*
 * FaultGenerateFactory that returns a new OntOpticalPowerStrongUtil from both create and create15,
 * so each call makes its own generator and the two methods are interchangeable.
 */
package com.huawei.fastresolve.plugin.faultgenerate.faultfactory.impl.ont;

import com.huawei.fastresolve.plugin.faultgenerate.faultfactory.inf.FaultGenerateFactory;
import com.huawei.fastresolve.plugin.faultgenerate.impl.ont.OntOpticalPowerStrongUtil;
import com.huawei.fastresolve.plugin.faultgenerate.inf.FaultGenerateInterface;

public class OntOpticalPowerStrongFactory implements FaultGenerateFactory {
    @Override
    public FaultGenerateInterface create() {
        return new OntOpticalPowerStrongUtil();
    }

    @Override
    public FaultGenerateInterface create15() {
        return new OntOpticalPowerStrongUtil();
    }
}
