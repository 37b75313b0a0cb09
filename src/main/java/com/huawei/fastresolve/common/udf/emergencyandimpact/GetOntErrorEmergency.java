/*
 * Grades ONT bit-error readings into levels 1 to 4 as a 22-argument Spark UDF. The readings are
 * first normalised by checkDouble and then tested tier by tier, from very high down to medium. The
 * first tier in which any reading meets its threshold wins, and anything else is low. Each
 * direction's BIP test is skipped while that direction's FEC switch is on.
 */
package com.huawei.fastresolve.common.udf.emergencyandimpact;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.constant.Constant;

import org.apache.spark.sql.api.java.UDF22;

/**
 * <p>Grades ONT BIP/FEC error readings against thresholds, from very high (1) to low (4).</p>
 */
@TQLOperator(name = "GetOntErrorEmergency", type = OperatorType.SPARK)
public class GetOntErrorEmergency implements UDF22<Long, Long, Double, Double, Double, Double, Double, Double, Double,
    Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Integer> {

    private static final long serialVersionUID = 44070754665223L;

    /**
     * Only an exact 1 disables BIP grading; null or any other value keeps it active.
     */
    private static final long FEC_SWITCH_ON = 1;

    private static final int VERY_HIGH = 1;

    private static final int HIGH = 2;

    private static final int MEDIEUM = 3;

    private static final int LOW = 4;

    @Override
    public Integer call(Long upFecSwitch, Long downFecSwitch, Double downBip, Double upBip, Double downFec, Double upFec,
            Double dbVeryHigh, Double dbHigh, Double dbMedium, Double dbLow, Double ubVeryHigh, Double ubHigh,
            Double ubMedium, Double ubLow, Double dfVeryHigh, Double dfHigh, Double dfMedium, Double dfLow,
            Double ufVeryHigh, Double ufHigh, Double ufMedium, Double ufLow) throws Exception {
        Double downNewBip = checkDouble(downBip);
        Double upNewBip = checkDouble(upBip);
        Double upNewFec = checkDouble(upFec);
        Double downNewFec = checkDouble(downFec);
        // Tests within a tier are OR-ed: downFec 5.0 against dfVeryHigh 3.0 returns VERY_HIGH even
        // when every other reading is zero.
        if (compareFec(downNewFec, dfVeryHigh) || compareFec(upNewFec, ufVeryHigh) || compareBip(downNewBip, dbVeryHigh,
                downFecSwitch) || compareBip(upNewBip, ubVeryHigh, upFecSwitch)) {
            return VERY_HIGH;
        } else if (compareFec(downNewFec, dfHigh) || compareFec(upNewFec, ufHigh) || compareBip(downNewBip, dbHigh,
                downFecSwitch) || compareBip(upNewBip, ubHigh, upFecSwitch)) {
            return HIGH;
        } else if (compareFec(downNewFec, dfMedium) || compareFec(upNewFec, ufMedium) || compareBip(downNewBip,
                dbMedium, downFecSwitch) || compareBip(upNewBip, ubMedium, upFecSwitch)) {
            return MEDIEUM;
        }
        // The low thresholds are never compared; this is the fallback.
        return LOW;
    }

    private boolean compareBip(Double bip, Double threshold, Long fecSwitch) {
        // BIP errors are ignored while FEC is switched on
        if (fecSwitch != null && fecSwitch == FEC_SWITCH_ON) {
            return false;
        }
        // The threshold is unboxed here, so it must be non-null whenever this line runs.
        return bip >= threshold;
    }

    private boolean compareFec(Double fec, Double threshold) {
        return fec >= threshold;
    }

    /**
     * Double.MIN_VALUE is the smallest positive double, so a missing reading still meets any
     * threshold of zero or below.
     */
    private Double checkDouble(Double param) {
        Double paramErr = param;
        // missing values and the invalid-data marker become Double.MIN_VALUE
        if (paramErr == null || paramErr == Constant.DATA_INVALID) {
            paramErr = Double.MIN_VALUE;
        }
        return paramErr;
    }
}
