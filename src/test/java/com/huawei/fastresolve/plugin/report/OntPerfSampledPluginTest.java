/*
 * Runs the sampled ONT performance example and then a generated input of 2500 rows. It checks that
 * rows with an invalid or missing indicator are dropped and that a large input is thinned to every
 * step-th row by time.
 */
package com.huawei.fastresolve.plugin.report;

import static org.junit.Assert.assertEquals;

import com.huawei.cloudsop.odae.plugin.container.LocalPipelineRunner;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class OntPerfSampledPluginTest {
    private static final String PORT = "OntPerfSampledPlugin_topic_data_res_sampled_ont_graph_info";

    @Test
    public void exampleKeepsTheValidRows() throws Exception {
        List<StructuredRecord> rows = LocalPipelineRunner.run(Paths.get("examples/ont-perf-sampled/pipeline.json"),
            Paths.get("target/test-out/ont-sampled")).get(PORT);
        // the rows with an invalid or missing indicator are dropped
        assertEquals(Arrays.asList("1733788800000/17001", "1733789100000/17001", "1733789400000/17001",
            "1733789400000/17002"), rows.stream().map(row -> row.get("time_id") + "/" + row.get("res_ins_id"))
            .sorted().collect(Collectors.toList()));
    }

    @Test
    public void moreThanAThousandRowsKeepEveryStepthRow() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target/test-in/ont-sampled"));
        // Keeps only the header line of the example CSV, so the generated rows follow its columns.
        StringBuilder csv = new StringBuilder(
            new String(Files.readAllBytes(Paths.get("examples/ont-perf-sampled/ont_perf_8017.csv")),
                StandardCharsets.UTF_8).split("\n")[0]).append('\n');
        for (int i = 1; i <= 2500; i++) {
            // Row i gets time 1733788800000 + i and res_ins_id i, so the id shows each row's
            // position by time.
            csv.append(1733788800000L + i).append(',').append(i).append(",ont,-20,2,35\n");
        }
        Files.write(dir.resolve("ont_perf_8017.csv"), csv.toString().getBytes(StandardCharsets.UTF_8));
        // REPLACE_EXISTING lets a rerun overwrite the pipeline file copied next to the generated
        // CSV.
        Files.copy(Paths.get("examples/ont-perf-sampled/pipeline.json"), dir.resolve("pipeline.json"),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<StructuredRecord> rows = LocalPipelineRunner.run(dir.resolve("pipeline.json"), dir.resolve("out"))
            .get(PORT);
        // step = ceil(2500 / 1000) = 3: the 3rd, 6th, ... row by time
        assertEquals(833, rows.size());
        // The smallest kept ids, 3, 6 and 9, show that every third row is kept, starting with the
        // third.
        assertEquals(Arrays.asList(3L, 6L, 9L), rows.stream().map(row -> (Long) row.get("res_ins_id")).sorted()
            .limit(3).collect(Collectors.toList()));
    }
}
