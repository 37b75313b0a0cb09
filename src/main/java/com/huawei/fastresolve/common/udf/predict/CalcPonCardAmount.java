/*
 * Estimates how many PON cards to add, as a seven-argument Spark UDF. When users exceed the
 * capacity of all existing ports, it rounds up the ports needed and adds reserved and over-limit
 * ports. It then subtracts the existing ports and rounds up to whole cards.
 */
package com.huawei.fastresolve.common.udf.predict;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF7;

/**
 *  <p> PON卡实扩滤波数量计算。</p>
 */
@TQLOperator(name = "CalcPonCardAmount", type = OperatorType.SPARK)
public class CalcPonCardAmount implements UDF7<Long, Long, Long, Long, Long, Long, Long, Long> {
    private static final long serialVersionUID = -2321763077868395766L;

    @Override
    public Long call(Long userAmout, Long idlePortAmount, Long reservePortAmount, Long ponPortAmount, Long userAmountOfPon,
                    Long overlimitPonAmount, Long ponAmountOfPonCard) throws Exception {
        // Unlike the optical-module count, reserved ports still count toward capacity here.
        if (userAmout <= ponPortAmount * userAmountOfPon) {
            return 0L;
        }
        long totalPonAmount = userAmout % userAmountOfPon == 0 ? (userAmout / userAmountOfPon)
                : ((userAmout / userAmountOfPon) + 1);
        long expansionPonNum = totalPonAmount - ponPortAmount + reservePortAmount + overlimitPonAmount;
        // Example: 600 users, 8 ports of 64, 2 reserved and 1 over limit give 10 ports needed and
        // an expansion of 5; at 4 ports per card that is 2 cards.
        long expansionPonCardNum = expansionPonNum % ponAmountOfPonCard == 0 ? (expansionPonNum / ponAmountOfPonCard)
                : ((expansionPonNum / ponAmountOfPonCard) + 1);
        return expansionPonCardNum > 0 ? expansionPonCardNum : 0L;
    }
}
