/*
 * Stand-in for the ODAE pipeline host (not available from any registry); not the maker's code.
 * It plays the host's part for the FastResolve plug-ins: it creates the plug-in classes of a
 * pipeline file, feeds them CSV tables, runs them on a local Spark and writes their outputs.
 */
package com.huawei.cloudsop.odae.plugin.container;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaFieldType;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.EngineType;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.IStageConfiguration;
import com.huawei.cloudsop.odaehelper.plugin.stage.PortType;
import com.huawei.cloudsop.odaehelper.plugin.stage.analytics.ISparkBatchAnalytics;
import com.huawei.cloudsop.odaehelper.plugin.stage.analytics.ISparkStreamAnalytics;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.PipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Plugin;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Port;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.fastresolve.common.util.TqlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.catalog.Table;
import org.apache.spark.sql.catalyst.JavaTypeInference;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.scheduler.StreamingListener;
import org.apache.spark.streaming.scheduler.StreamingListenerBatchCompleted;
import org.apache.spark.util.ManualClock;

public final class LocalPipelineRunner {
    private static SparkSession registered;

    private final Path baseDir;

    private final Path outDir;

    private final Map<String, String> properties = new LinkedHashMap<>();

    private final Map<String, DefaultDataContainer<JavaRDD<StructuredRecord>>> tables = new LinkedHashMap<>();

    private final Map<String, List<StructuredRecord>> outputs = new LinkedHashMap<>();

    private final SparkSession spark;

    private final JavaSparkContext jsc;

    private LocalPipelineRunner(Path pipelineFile, Path outDir) throws Exception {
        this.baseDir = pipelineFile.toAbsolutePath().getParent();
        this.outDir = outDir;
        this.spark = session();
        this.jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
        jsc.setLogLevel("ERROR");
        // each pipeline run starts with no tables of an earlier run
        for (Table table : spark.catalog().listTables().collectAsList()) {
            if (table.isTemporary()) {
                spark.catalog().dropTempView(table.name());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        run(Paths.get(args[0]), Paths.get(args.length > 1 ? args[1] : "target/pipeline-out"));
    }

    /**
     * Runs a pipeline file and gives every stage output by table name (stage_port).
     */
    public static Map<String, List<StructuredRecord>> run(Path pipelineFile, Path outDir) throws Exception {
        LocalPipelineRunner runner = new LocalPipelineRunner(pipelineFile, outDir);
        JSONObject pipeline = JSON.parseObject(new String(Files.readAllBytes(pipelineFile), StandardCharsets.UTF_8),
            Feature.OrderedField);
        JSONObject props = pipeline.getJSONObject("properties");
        if (props != null) {
            props.forEach((key, value) -> runner.properties.put(key, String.valueOf(value)));
        }
        for (Object stage : pipeline.getJSONArray("stages")) {
            runner.runStage((JSONObject) stage);
        }
        return runner.outputs;
    }

    /**
     * The local session of the host, one for the whole JVM.
     */
    public static synchronized SparkSession session() throws Exception {
        SparkSession spark = SparkSession.builder().master("local[*]").appName("LocalPipelineRunner")
            .config("spark.sql.shuffle.partitions", "1")
            .config("spark.default.parallelism", "2")
            .config("spark.ui.enabled", "false")
            .config("spark.sql.analyzer.failAmbiguousSelfJoin", "false")
            // as the Spark 2 runtime of ODAE: no adaptive execution; small local data plans faster without
            // whole-stage code generation and constraint propagation
            .config("spark.sql.adaptive.enabled", "false")
            .config("spark.sql.codegen.wholeStage", "false")
            .config("spark.sql.constraintPropagation.enabled", "false")
            .getOrCreate();
        if (registered != spark) {
            registerOperators(spark);
            NiFunctions.register(spark);
            registered = spark;
        }
        return spark;
    }

    /**
     * Registers every class annotated with TQLOperator in the project's compiled classes as a UDF.
     */
    private static void registerOperators(SparkSession spark) throws Exception {
        ClassLoader loader = LocalPipelineRunner.class.getClassLoader();
        Path root = Paths.get(LocalPipelineRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root.resolve("com/huawei/fastresolve"))) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classFiles) {
            String className = root.relativize(file).toString().replace(".class", "").replace('/', '.');
            Class<?> type = Class.forName(className, false, loader);
            TQLOperator operator = type.getAnnotation(TQLOperator.class);
            if (operator == null) {
                continue;
            }
            for (Type udf : type.getGenericInterfaces()) {
                if (udf instanceof ParameterizedType && ((Class<?>) ((ParameterizedType) udf).getRawType())
                    .getName().startsWith("org.apache.spark.sql.api.java.UDF")) {
                    Type[] args = ((ParameterizedType) udf).getActualTypeArguments();
                    DataType returnType = JavaTypeInference.encoderFor((Class<?>) args[args.length - 1]).dataType();
                    UDFRegistration.class.getMethod("register", String.class,
                        (Class<?>) ((ParameterizedType) udf).getRawType(), DataType.class)
                        .invoke(spark.udf(), operator.name(), type.getDeclaredConstructor().newInstance(), returnType);
                }
            }
        }
    }

    private void runStage(JSONObject stage) throws Exception {
        String name = stage.getString("name");
        JSONObject inputs = stage.getJSONObject("inputs");
        Map<String, SchemaField[]> outSchemas = new LinkedHashMap<>();
        JSONObject outputs = stage.getJSONObject("outputs");
        if (outputs != null) {
            for (String port : outputs.keySet()) {
                String schema = outputs.getString(port);
                // a schema without a type names a file beside the pipeline that holds it
                outSchemas.put(port, parseSchema(schema.contains(":") ? schema
                    : new String(Files.readAllBytes(baseDir.resolve(schema)), StandardCharsets.UTF_8)));
            }
        }
        Class<?> type = stage.containsKey("plugin") ? Class.forName(stage.getString("plugin")) : null;
        if (type != null && type.getAnnotation(Plugin.class).engineType() == EngineType.SPARK_STREAM) {
            runStream((ISparkStreamAnalytics) type.getDeclaredConstructor().newInstance(), name, inputs, outSchemas);
            return;
        }
        if (inputs != null) {
            for (String table : inputs.keySet()) {
                tables.put(table, readCsv(table, baseDir.resolve(inputs.getString(table))));
            }
        }
        Map<String, DefaultDataContainer<JavaRDD<StructuredRecord>>> outs = new LinkedHashMap<>();
        outSchemas.forEach((port, schema) -> outs.put(port, new DefaultDataContainer<>(name, port, schema, null)));
        if (type == null) {
            tables.forEach((table, data) -> SparkUtils.toDataset(data.getData(), data.getSchema())
                .createOrReplaceTempView(table));
            Dataset<Row> result = spark.sql(stage.getString("tql"));
            for (DefaultDataContainer<JavaRDD<StructuredRecord>> out : outs.values()) {
                SchemaField[] schema = out.getSchema();
                finishOutput(out, result.javaRDD().map(row -> StructuredRecord.create(schema, values(row))).collect());
            }
            return;
        }
        ISparkBatchAnalytics batch = (ISparkBatchAnalytics) type.getDeclaredConstructor().newInstance();
        inject(batch, tables, outs);
        batch.initializePlugin(new StageConfiguration(name, properties));
        batch.transform();
        for (DefaultDataContainer<JavaRDD<StructuredRecord>> out : outs.values()) {
            JavaRDD<StructuredRecord> data = out.getData();
            finishOutput(out, data == null ? new ArrayList<>() : data.collect());
        }
        batch.close();
    }

    /**
     * A streaming stage: each input CSV is one micro-batch of a queue stream; the batches run one by one.
     */
    private void runStream(ISparkStreamAnalytics plugin, String name, JSONObject inputs,
        Map<String, SchemaField[]> outSchemas) throws Exception {
        jsc.sc().conf().set("spark.streaming.clock", "org.apache.spark.util.ManualClock");
        JavaStreamingContext ssc = new JavaStreamingContext(jsc, Durations.seconds(1));
        Map<String, DefaultDataContainer<JavaDStream<StructuredRecord>>> streams = new LinkedHashMap<>();
        int batches = 0;
        for (String table : inputs.keySet()) {
            Object files = inputs.get(table);
            Queue<JavaRDD<StructuredRecord>> queue = new LinkedList<>();
            SchemaField[] schema = null;
            for (Object file : files instanceof List ? (List<?>) files : Collections.singletonList(files)) {
                DefaultDataContainer<JavaRDD<StructuredRecord>> batch = readCsv(table, baseDir.resolve((String) file));
                queue.add(batch.getData());
                schema = batch.getSchema();
            }
            batches = Math.max(batches, queue.size());
            int split = table.lastIndexOf('_');
            streams.put(table, new DefaultDataContainer<>(table.substring(0, split), table.substring(split + 1),
                schema, ssc.queueStream(queue, true)));
        }
        Map<String, DefaultDataContainer<JavaDStream<StructuredRecord>>> outs = new LinkedHashMap<>();
        outSchemas.forEach((port, schema) -> outs.put(port, new DefaultDataContainer<>(name, port, schema, null)));
        inject(plugin, streams, outs);
        plugin.setSparkSession(new LinkedHashMap<>(streams));
        plugin.initializePlugin(new StageConfiguration(name, properties));
        plugin.transform();
        Map<String, List<StructuredRecord>> collected = new LinkedHashMap<>();
        for (DefaultDataContainer<JavaDStream<StructuredRecord>> out : outs.values()) {
            List<StructuredRecord> records = new ArrayList<>();
            collected.put(out.getPort(), records);
            if (out.getData() != null) {
                out.getData().foreachRDD(rdd -> {
                    records.addAll(rdd.collect());
                });
            }
        }
        AtomicInteger completed = new AtomicInteger();
        ssc.ssc().addStreamingListener(new StreamingListener() {
            @Override
            public void onBatchCompleted(StreamingListenerBatchCompleted batchCompleted) {
                completed.incrementAndGet();
            }
        });
        ssc.start();
        ManualClock clock = (ManualClock) ssc.ssc().scheduler().clock();
        for (int batch = 1; batch <= batches; batch++) {
            clock.advance(1000L);
            while (completed.get() < batch) {
                Thread.sleep(50L);
            }
        }
        ssc.stop(false, false);
        plugin.close();
        for (DefaultDataContainer<JavaDStream<StructuredRecord>> out : outs.values()) {
            finishOutput(out, collected.get(out.getPort()));
        }
    }

    private void inject(Object plugin, Map<String, ? extends DefaultDataContainer<?>> ins,
        Map<String, ? extends DefaultDataContainer<?>> outs) throws Exception {
        for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                Port port = field.getAnnotation(Port.class);
                if (field.isAnnotationPresent(PipelineExecutionContext.class)) {
                    field.set(plugin, new ExecutionContext(properties));
                } else if (port != null && port.type() == PortType.MAP) {
                    field.set(plugin, new LinkedHashMap<>(ins));
                } else if (port != null && field.getType() == IDataOutput.class) {
                    field.set(plugin, outs.get(port.name()));
                } else if (port != null && field.getType() == IDataInput.class) {
                    field.set(plugin, ins.values().stream()
                        .filter(table -> port.name().equals(table.getPort())).findFirst().orElse(null));
                }
            }
        }
    }

    private void finishOutput(DefaultDataContainer<?> out, List<StructuredRecord> records) throws IOException {
        SchemaField[] schema = out.getSchema();
        String table = out.getStage() + "_" + out.getPort();
        List<StructuredRecord> typed = new ArrayList<>();
        StringBuilder csv = new StringBuilder(header(schema)).append('\n');
        for (StructuredRecord record : records) {
            Object[] values = new Object[schema.length];
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < schema.length; i++) {
                values[i] = convert(record.get(schema[i].getName()), schema[i].getDataType());
                cells.add(cell(values[i]));
            }
            typed.add(StructuredRecord.create(schema, values));
            csv.append(String.join(",", cells)).append('\n');
        }
        Files.createDirectories(outDir);
        Files.write(outDir.resolve(table + ".csv"), csv.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(table + ": " + typed.size() + " rows");
        System.out.print(csv);
        outputs.put(table, typed);
        tables.put(table, new DefaultDataContainer<>(out.getStage(), out.getPort(), schema, jsc.parallelize(typed)));
    }

    private DefaultDataContainer<JavaRDD<StructuredRecord>> readCsv(String table, Path file) throws IOException {
        String first = Files.readAllLines(file, StandardCharsets.UTF_8).get(0);
        SchemaField[] schema = parseSchema(first);
        JavaRDD<StructuredRecord> records = spark.read().option("header", "true").option("escape", "\"")
            .schema(TqlUtil.toStructType(schema)).csv(file.toString()).javaRDD()
            .map(row -> StructuredRecord.create(schema, values(row)));
        int split = table.lastIndexOf('_');
        return new DefaultDataContainer<>(table.substring(0, split), table.substring(split + 1), schema,
            jsc.parallelize(records.collect()));
    }

    private static Object[] values(Row row) {
        Object[] values = new Object[row.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    static SchemaField[] parseSchema(String text) {
        String[] cells = text.trim().split(",");
        SchemaField[] schema = new SchemaField[cells.length];
        for (int i = 0; i < cells.length; i++) {
            String[] parts = cells[i].trim().split(":");
            schema[i] = new SchemaField(parts[0], SchemaFieldType.valueOf(parts[1].trim()));
        }
        return schema;
    }

    private static String header(SchemaField[] schema) {
        List<String> cells = new ArrayList<>();
        for (SchemaField field : schema) {
            cells.add(field.getName() + ":" + field.getDataType());
        }
        return String.join(",", cells);
    }

    private static String cell(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        if (text.isEmpty() || text.contains(",") || text.contains("\"") || text.contains("\n")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /**
     * A value of an output record in the type that its port declares (values reach a port by position).
     */
    private static Object convert(Object value, SchemaFieldType type) {
        if (value == null) {
            return null;
        }
        boolean isNumber = value instanceof Number;
        switch (type) {
            case LONG:
                return isNumber ? ((Number) value).longValue() : (Object) Long.parseLong(value.toString().trim());
            case INTEGER:
                return isNumber ? ((Number) value).intValue() : (Object) Integer.parseInt(value.toString().trim());
            case DOUBLE:
                return isNumber ? ((Number) value).doubleValue() : (Object) Double.parseDouble(value.toString().trim());
            default:
                return value.toString();
        }
    }

    private static final class StageConfiguration implements IStageConfiguration, Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;

        private final Map<String, String> properties;

        StageConfiguration(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String getPluginName() {
            return name;
        }

        @Override
        public Map<String, String> getProperties() {
            return properties;
        }
    }

    private static final class ExecutionContext implements IPipelineExecutionContext, Serializable {
        private static final long serialVersionUID = 1L;

        private final Map<String, String> properties;

        ExecutionContext(Map<String, String> properties) {
            this.properties = new LinkedHashMap<>(properties);
        }

        @Override
        public String getProperty(String key) {
            return properties.get(key);
        }
    }
}
