/*
 * Estimates how many optical modules to add, as a six-argument Spark UDF. It compares the user
 * count with the capacity of the non-reserved PON ports. When that capacity is exceeded, it rounds
 * up the ports needed and subtracts the ports already present, never returning less than zero.
 */
package com.huawei.fastresolve.common.udf.predict;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF6;

/**
 *  <p> 光模块更换数量计算。</p>
 */
@TQLOperator(name = "CalcOpticalModuleAmount", type = OperatorType.SPARK)
public class CalcOpticalModuleAmount implements UDF6<Long, Long, Long, Long, Long, Long, Long> {

    private static final long serialVersionUID = 8376355339884384832L;

    @Override
    public Long call(Long userAmout, Long idlePortAmount, Long reservePortAmount, Long ponPortAmount,
        Long userAmountOfPon, Long overlimitPonAmount) throws Exception {
        long predictAmount = ponPortAmount * userAmountOfPon - reservePortAmount * userAmountOfPon;
        if (userAmout <= predictAmount) {
            return 0L;
        } else {
            // Ceiling division: 8 ports with 2 reserved at 64 users each give a capacity of 384,
            // and 400 users then need 7 ports (6 remainder 16). A userAmountOfPon of zero throws
            // ArithmeticException.
            long totalPonAmount = userAmout % userAmountOfPon == 0
                ? (userAmout / userAmountOfPon)
                : (userAmout / userAmountOfPon) + 1;
            long newOpticalModuleAmout = totalPonAmount + overlimitPonAmount + idlePortAmount - ponPortAmount;
            return newOpticalModuleAmout > 0 ? newOpticalModuleAmout : 0L;
        }
    }
}
