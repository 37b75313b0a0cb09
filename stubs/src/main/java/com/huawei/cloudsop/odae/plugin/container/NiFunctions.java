/*
 * Stand-in for the built-in NI* functions of ODAE's TQL engine (not available from any registry);
 * not the maker's code. Each is built from Spark's own expressions and aggregates.
 */
package com.huawei.cloudsop.odae.plugin.container;

import static org.apache.spark.sql.functions.aggregate;
import static org.apache.spark.sql.functions.avg;
import static org.apache.spark.sql.functions.coalesce;
import static org.apache.spark.sql.functions.collect_list;
import static org.apache.spark.sql.functions.count;
import static org.apache.spark.sql.functions.current_timestamp;
import static org.apache.spark.sql.functions.date_trunc;
import static org.apache.spark.sql.functions.element_at;
import static org.apache.spark.sql.functions.expr;
import static org.apache.spark.sql.functions.filter;
import static org.apache.spark.sql.functions.greatest;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.max_by;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.percentile;
import static org.apache.spark.sql.functions.size;
import static org.apache.spark.sql.functions.sort_array;
import static org.apache.spark.sql.functions.struct;
import static org.apache.spark.sql.functions.sum;
import static org.apache.spark.sql.functions.unix_millis;
import static org.apache.spark.sql.functions.when;

import java.util.function.Function;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.analysis.FunctionRegistry;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.types.StringType;

import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;

final class NiFunctions {
    /**
     * ODAE's marker of an invalid value.
     */
    private static final double INVALID = -1879048191d;

    private NiFunctions() {
    }

    static void register(SparkSession spark) {
        FunctionRegistry registry = spark.sessionState().functionRegistry();
        add(registry, "NIMAX", a -> max(valid(a[0])));
        add(registry, "NIMIN", a -> min(valid(a[0])));
        add(registry, "NIAVG", a -> avg(valid(a[0])));
        add(registry, "NISUM", a -> sum(valid(a[0])));
        add(registry, "NICOUNT", a -> when(count(valid(a[0])).gt(0), count(valid(a[0]))));
        add(registry, "NILATEST", a -> max_by(valid(a[0]), when(valid(a[0]).isNotNull(), a[1])));
        add(registry, "NILATESTSTR", a -> max_by(valid(a[0]), when(valid(a[0]).isNotNull(), a[1])));
        add(registry, "NIMAXTIME", a -> max_by(a[1], valid(a[0])));
        add(registry, "NIOFFSET", a -> element_at(sort_array(collect_list(when(valid(a[0]).isNotNull(),
            struct(a[2].as("t"), valid(a[0]).as("v")))), false), a[1].cast("int").plus(1)).getField("v"));
        add(registry, "NIPERCENTILEAVERAGE", a -> {
            Column top = filter(collect_list(valid(a[0])), v -> v.geq(percentile(valid(a[0]), a[1])));
            return aggregate(top, lit(0d), Column::plus).divide(size(top));
        });
        add(registry, "NIISNULL", a -> valid(a[0]));
        add(registry, "NIISNULL2", a -> coalesce(a[0], a[1]));
        add(registry, "NIIF", a -> when(a[0], a[1]).otherwise(a[2]));
        add(registry, "NIMAX2", a -> greatest(a[0], a[1]));
        add(registry, "NIUUID", a -> expr("uuid()"));
        add(registry, "NIPERIODTIMESTAMP", a -> {
            boolean isHour = "1h".equals(String.valueOf(a[0].expr().eval(null)));
            long periodMillis = isHour ? 3600000L : 86400000L;
            return unix_millis(date_trunc(isHour ? "HOUR" : "DAY", current_timestamp()))
                .plus(a[1].cast("long").multiply(periodMillis));
        });
    }

    /**
     * The value, or null where it is ODAE's invalid marker.
     */
    private static Column valid(Column value) {
        return value.expr().dataType() instanceof StringType ? value : when(value.notEqual(INVALID), value);
    }

    private static void add(FunctionRegistry registry, String name, Function<Column[], Column> body) {
        registry.createOrReplaceTempFunction(name, new AbstractFunction1<Seq<Expression>, Expression>() {
            @Override
            public Expression apply(Seq<Expression> args) {
                return body.apply(JavaConverters.seqAsJavaList(args).stream().map(Column::new)
                    .toArray(Column[]::new)).expr();
            }
        }, "built-in");
    }
}
