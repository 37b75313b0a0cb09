/*
 * Turns a stream of alarm records into PON event records. Each batch is parsed into AlarmModel
 * beans, filtered by a device IP set and by the supported alarm IDs, converted to PonEvent objects
 * by PonAlarm2EventProcessor, and written as StructuredRecords to the output port. A second input
 * carries device inventory and refreshes the IP set on the driver at most once an hour.
 * transform() wires all of this and must call setSparkSession first, because the per-batch
 * broadcast uses jsc.
 */
package com.huawei.fastresolve.plugin.ponevent;

import com.alibaba.fastjson.JSONObject;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.stage.EngineType;
import com.huawei.cloudsop.odaehelper.plugin.stage.StageType;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Plugin;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Port;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.utraffic.cbb.common.util.JsonUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(name = "FastResolvePonEventPipeline", version = "1.0.1", engineType = EngineType.SPARK_STREAM, stageType = StageType.ANALYTICS)
public class FastResolvePonEventPipeline extends AbstractStreamDataFlow {
    private static final long serialVersionUID = 2347408144870942569L;
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStreamDataFlow.class);
    /**
     * Driver-side state: the inventory foreachRDD writes it, and each alarm batch reads it when
     * broadcasting. It is transient, so it is not serialized.
     */
    private transient long devRefreshTime;
    private transient Set<String> deviceSet;

    @Port(name = "input")
    private transient IDataInput<JavaDStream<StructuredRecord>> alarmInput;

    @Port(name = "devInventoryInput")
    private transient IDataInput<JavaDStream<StructuredRecord>> devInventoryInput;


    @Port(name = "output")
    private transient IDataOutput<JavaDStream<StructuredRecord>> eventOutput;

    @Override
    public void transform() {
        setSparkSession(alarmInput);
        JavaDStream<StructuredRecord> inputData = alarmInput.getData();
        // This only registers an output operation on the inventory stream. The set is filled when
        // inventory batches run, so until the first one it stays null and no IP filtering happens.
        refreshDeviceSet();
        JavaDStream<AlarmModel> alarmStream = inputData.transform(
                rdd -> {
                    // The set is broadcast again for every batch, so executors see whatever set
                    // the driver holds when that batch is generated; a null set is broadcast as
                    // null.
                    Broadcast<Set<String>> deviceSetBroadcast = jsc.broadcast(deviceSet);
                    JavaRDD<AlarmModel> result = rdd.map(
                            input -> {
                                // Records without an alarmId are logged and mapped to null, which
                                // the filter below removes.
                                if (StringUtils.isNotEmpty((String) input.get("alarmId"))) {
                                    AlarmModel alarm = input.toBean(AlarmModel.class);
                                    LOGGER.warn("alarm======================{}", JsonUtil.toJson(alarm));

                                    String ip = alarm.getIP();
                                    Set<String> value = deviceSetBroadcast.getValue();
                                    // A null set skips the scope check, so every IP passes. With a
                                    // set, an alarm is dropped when its getIP() value (address if
                                    // non-empty, else nativeMeDn) is absent.
                                    if ((value != null) && (!value.contains(ip))) {
                                        if (LOGGER.isInfoEnabled()) {
                                            LOGGER.info("Device does not in management scope, ip={}", ip);
                                        }
                                        return null;
                                    }
                                    if (!AlarmId.ALL_ALARMS.contains(alarm.getAlarmId())) {
                                        LOGGER.info("Alarm not supported, alarm={}", alarm);
                                        return null;
                                    } else {
                                        LOGGER.info("Alarm received, alarm={}", alarm);
                                    }
                                    // Overwrites the bean's import time with the clock of the
                                    // executor running the map.
                                    alarm.setImportTime(System.currentTimeMillis());
                                    return alarm;
                                } else {
                                    LOGGER.warn("Fail to parse AlarmInfoModel, input={}", input);
                                    return null;
                                }
                            });
                    // Removes the nulls that mark rejected records, so only accepted alarms reach
                    // PonAlarm2EventProcessor.
                    result = result.filter(
                            alarm -> alarm != null);
                    return result;
                });
        JavaDStream<PonEvent> eventStream = alarmStream.transform(rdd -> PonAlarm2EventProcessor.transform(rdd));
        // The schema is read once on the driver and captured by the map closure for every batch.
        SchemaField[] schema = eventOutput.getSchema();
        JavaDStream<StructuredRecord> recordStream = eventStream.map(ponEvent -> {
            JSONObject ponEventJSON = (JSONObject) JSONObject.toJSON(ponEvent);
            if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Create ponEvent, JSON={}",ponEventJSON);
            }
            return StructuredRecord.create(schema, ponEventJSON);
        });

        eventOutput.setData(recordStream);
    }

    private void refreshDeviceSet() {
        JavaDStream<StructuredRecord> devInventoryRawStream = devInventoryInput.getData();
        devInventoryRawStream.foreachRDD(
                rdd -> {
                    long now = System.currentTimeMillis();
                    // Reload when no set exists yet or the last load is over an hour old. For
                    // example, after a load at minute 0, a batch at minute 30 is skipped and a
                    // batch at minute 61 reloads.
                    if (this.deviceSet == null || (now - this.devRefreshTime) > TimeUnit.HOURS.toMillis(1)) {
                        JavaRDD<String> devRDD = rdd.map(
                                record -> {
                                    // Each inventory record supplies one IP from this field; null
                                    // or empty values are filtered out just below.
                                    String ip = (String) record.get("r8001_p1012");
                                    LOGGER.info("Adding device ip from inventory, ip={}", ip);
                                    return ip;
                                }).filter(ip -> StringUtils.isNotEmpty(ip));
                        // collect() brings every IP to the driver. The new set replaces the old
                        // one rather than merging with it, so devices missing from inventory drop
                        // out at the next reload.
                        List<String> devList = devRDD.collect();
                        Set<String> newDeviceSet = new HashSet<String>();
                        newDeviceSet.addAll(devList);
                        this.devRefreshTime = now;
                        this.deviceSet = newDeviceSet;
                        LOGGER.info("Refresh device ip from inventory, devSet={}", newDeviceSet);
                    }
                });
    }

}
