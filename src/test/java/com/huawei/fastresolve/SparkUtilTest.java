/*
 * Tests SparkUtil's local Spark session on parquet slice folders, ParquetUtil's file listing, the
 * table-name check in loadParquetData and how PipeLineAppStarter handles errors. One SparkUtil is
 * initialised once for the class and shared by every test, so init must run first. The slice test
 * writes its own parquet data under the dataset root before it reads that data back.
 */
package com.huawei.fastresolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.fastresolve.common.parquet.ESlicePeriod;
import com.huawei.fastresolve.common.parquet.ParquetUtil;
import com.huawei.fastresolve.common.parquet.QueryCriteriaParquet;
import com.huawei.fastresolve.common.pipeline.PipeLineAppStarter;
import com.huawei.fastresolve.common.util.TimeUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.BeforeClass;
import org.junit.Test;

public class SparkUtilTest {
    private static final long START = 1733788800000L;

    /**
     * Five minutes in milliseconds is the width of one MIN_OF_5 slice, so START + n * SLICE is the
     * time of the n-th slice folder.
     */
    private static final long SLICE = 300000L;

    private static final SparkUtil SPARK_UTIL = new SparkUtil();

    @BeforeClass
    public static void init() throws ServiceException {
        SPARK_UTIL.init("SparkUtilTest", true);
    }

    /**
     * Builds a query from start to end at five-minute slices, which matches the 5m folders that
     * the slice test writes.
     */
    private static QueryCriteriaParquet criteria(String table, long start, long end) {
        QueryCriteriaParquet criteria = new QueryCriteriaParquet(table);
        criteria.setSlicePeriod(ESlicePeriod.MIN_OF_5);
        criteria.setStartTime(start);
        criteria.setEndTime(end);
        return criteria;
    }

    @Test
    public void loadsTheSlicesOfTheRangeOnly() throws Exception {
        // Writes slices at START, START + SLICE and START + 2 * SLICE with two rows each.
        // Overwrite mode lets a rerun replace a folder left by an earlier run.
        for (int slice = 0; slice < 3; slice++) {
            long time = START + slice * SLICE;
            SPARK_UTIL.getSparkSession().sql("select " + time + "L as time_id, id from values (1), (2) as t(id)")
                .write().mode("overwrite").parquet(ParquetUtil.getDatasetRoot(true) + "slice_test/DEFAULT/5m/"
                    + TimeUtil.dataSetFolderTime(time));
        }
        // The range from START + SLICE to START + 3 * SLICE leaves out the slice at START. That
        // gives 2 slices × 2 rows = 4 rows, with the first at START + SLICE and the last at START
        // + 2 * SLICE once sorted.
        List<Row> rows = SPARK_UTIL.loadParquetData(criteria("slice_test", START + SLICE, START + 3 * SLICE), true)
            .orderBy("time_id", "id").collectAsList();
        assertEquals(4, rows.size());
        assertEquals(START + SLICE, rows.get(0).getLong(0));
        assertEquals(START + 2 * SLICE, rows.get(3).getLong(0));
    }

    @Test(expected = IOException.class)
    public void fileSystemThatCannotBeHadIsAnErrorNotAnEmptyRange() throws Exception {
        Configuration conf = new Configuration();
        // An unknown scheme as the default file system must make getFileList throw IOException
        // instead of returning no files.
        conf.set("fs.defaultFS", "nosuch:///");
        ParquetUtil.getFileList(conf, ParquetUtil.getDatasetRoot(true), ESlicePeriod.MIN_OF_5, START, START + SLICE);
    }

    @Test
    public void illegalCharacterInTableNameIsRefused() throws Exception {
        try {
            // The newline must come back escaped as backslash-n in the IllegalArgumentException
            // message, and the message must hold no raw line break.
            SPARK_UTIL.loadParquetData(criteria("bad\nname;", START, START + SLICE), true);
            fail("path accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("bad\\nname;"));
            assertFalse(e.getMessage().contains("\n"));
        }
    }

    @Test
    public void starterGivesTheAppResultOrEmptyOnServiceException() {
        Dataset<Row> data = SPARK_UTIL.getSparkSession().sql("select 1 as id");
        // The app returns its input under "out", and start must hand back that same Dataset.
        Map<String, Dataset<Row>> result = PipeLineAppStarter.start(
            (input, time) -> Collections.singletonMap("out", input), data, START);
        assertSame(data, result.get("out"));
        ISparkAPP failing = (input, time) -> {
            throw new ServiceException("no data");
        };
        // An app that throws ServiceException makes start return an empty map instead of passing
        // the exception on.
        assertTrue(PipeLineAppStarter.start(failing, data, START).isEmpty());
    }
}
