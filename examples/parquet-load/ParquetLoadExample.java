/*
 * Writes three small parquet slices of a performance table, one folder per 5-minute slice, and
 * loads a window that starts at the second slice back through SparkUtil in debug mode. It prints
 * the loaded rows, then runs a lambda ISparkAPP through PipeLineAppStarter and prints each named
 * result table. The order matters: init must precede getSparkSession, the writes must finish
 * before the load, and close comes last.
 */
import com.huawei.fastresolve.ISparkAPP;
import com.huawei.fastresolve.SparkUtil;
import com.huawei.fastresolve.common.parquet.ESlicePeriod;
import com.huawei.fastresolve.common.parquet.ParquetUtil;
import com.huawei.fastresolve.common.parquet.QueryCriteriaParquet;
import com.huawei.fastresolve.common.pipeline.PipeLineAppStarter;
import com.huawei.fastresolve.common.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Loads two of three 5-minute parquet slices with SparkUtil in debug mode and runs an ISparkAPP over them.
 * Run: mvn -q -B compile exec:exec -Drun=examples/parquet-load/ParquetLoadExample.java
 */
public class ParquetLoadExample {
    private static final String TABLE = "pon_port_perf";

    private static final long START = 1733788800000L; // 2024-12-10T00:00:00Z

    private static final long SLICE = ESlicePeriod.MIN_OF_5.getPeriod();

    public static void main(String[] args) throws Exception {
        SparkUtil sparkUtil = new SparkUtil();
        sparkUtil.init("ParquetLoadExample", true);
        SparkSession spark = sparkUtil.getSparkSession();
        spark.sparkContext().setLogLevel("ERROR");

        // the upstream pipeline's part: one folder per 5-minute slice under the debug dataset root
        for (int slice = 0; slice < 3; slice++) {
            // Slice i is stamped START + i * SLICE, so slice 1 gets START + SLICE, the criteria's
            // start time; the int is widened to long before multiplying.
            long time = START + slice * SLICE;
            // The folder is built from the same table and slice period that the criteria use
            // later.
            String folder = ParquetUtil.getDatasetRoot(true) + TABLE + "/DEFAULT/" + ESlicePeriod.MIN_OF_5 + "/"
                + TimeUtil.dataSetFolderTime(time);
            // rx_rate grows by slice * 10, so slice 2 writes 60.0 and 95.5; the L suffix keeps
            // time_id a bigint.
            spark.sql("select " + time + "L as time_id, port, rx_rate + " + (slice * 10) + " as rx_rate"
                + " from values ('0/1/1', 40.0), ('0/1/2', 75.5) as t(port, rx_rate)")
                .write().mode("overwrite").parquet(folder);
        }

        // load the second and third slice
        QueryCriteriaParquet criteria = new QueryCriteriaParquet(TABLE);
        criteria.setSlicePeriod(ESlicePeriod.MIN_OF_5);
        // The window runs from the second slice's timestamp to START + 3 * SLICE.
        criteria.setStartTime(START + SLICE);
        criteria.setEndTime(START + 3 * SLICE);
        // true here matches the debug flag given to init and getDatasetRoot.
        Dataset<Row> loaded = sparkUtil.loadParquetData(criteria, true);
        System.out.println("loaded rows of " + TABLE);
        loaded.orderBy("time_id", "port").show(false);

        // The view name "loaded" is the one the SQL reads; if the third slice is loaded, port
        // '0/1/2' peaks at 95.5.
        ISparkAPP peakRate = (data, time) -> {
            data.createOrReplaceTempView("loaded");
            Map<String, Dataset<Row>> result = new HashMap<>();
            result.put("peakRxRate", data.sparkSession().sql("select port, max(rx_rate) as peak_rx_rate, "
                + time + "L as time_id from loaded group by port order by port"));
            return result;
        };
        // The pipeline time passed in is the criteria's end time, which the SQL stamps into
        // time_id.
        PipeLineAppStarter.start(peakRate, loaded, criteria.getEndTime()).forEach((name, result) -> {
            System.out.println(name);
            result.show(false);
        });
        sparkUtil.close();
    }
}
