/*
 * Builds a per-user PPPoE and PON event summary for one batch and writes it to four output ports.
 * transform initialises Spark from the input map, then doAllDataCount reads the batch start time
 * from the execution context and loads the 15-minute PPPoE status and PON event tables. Day counts
 * come from the batch data alone, while week counts union stored history with it. The week PPPoE
 * counts decide which rows exist: every other result is left-joined onto them by user, by NE IP
 * and location, or by OLT UUID, and the joined rows are deduplicated before being written. The raw
 * 15-minute tables are also passed unchanged to the two day-level ports.
 */
package com.huawei.fastresolve.plugin.report;

import static com.huawei.fastresolve.common.util.PipeLineUtil.outWriteNext;
import static org.apache.spark.sql.functions.coalesce;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.concat;
import static org.apache.spark.sql.functions.concat_ws;
import static org.apache.spark.sql.functions.count;
import static org.apache.spark.sql.functions.last;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.when;

import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.serialization.SparkUtils;
import com.huawei.cloudsop.odaehelper.plugin.stage.EngineType;
import com.huawei.cloudsop.odaehelper.plugin.stage.IPipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.PortType;
import com.huawei.cloudsop.odaehelper.plugin.stage.StageType;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.PipelineExecutionContext;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Plugin;
import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Port;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataInput;
import com.huawei.cloudsop.odaehelper.plugin.stage.definition.IDataOutput;
import com.huawei.fastresolve.common.constant.PppoeConstant;
import com.huawei.fastresolve.common.pipeline.FaultModelSortDataFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * In this plugin,write all user's data to topic and parquet
 *
 */
@Plugin(name = "PerTimeAggDayPppoePlugin", version = "1.0.1", engineType = EngineType.SPARK_BATCH,
        stageType = StageType.ANALYTICS)
public class PerTimeAggDayPppoePlugin extends FaultModelSortDataFlow {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerTimeAggDayPppoePlugin.class);
    /**
     * 600000 ms; used as the exclusive upper bound of online_time when counting short sessions.
     */
    private static final int MILLISECOND_10M = 10 * 60 * 1000;
    private static final long serialVersionUID = -7952125127039819498L;

    /**
     * Every input port lands in this map, which is handed to sparkInit before any query runs.
     */
    @Port(name = "*", type = PortType.MAP)
    private Map<String, IDataInput<JavaRDD<StructuredRecord>>> input;
    /**
     * This port and convergeDataFile both receive the same deduplicated aggregate.
     */
    @Port(name = "topic_pppoe_pon_event_converge")
    private IDataOutput<JavaRDD<StructuredRecord>> convergeDataTopic;
    @Port(name = "parquet_pppoe_pon_event_converge")
    private IDataOutput<JavaRDD<StructuredRecord>> convergeDataFile;
    /**
     * The two 1440 ports receive the raw 15-minute datasets rather than aggregated rows.
     */
    @Port(name = "parquet_fastresolve_pon_event_1440")
    private IDataOutput<JavaRDD<StructuredRecord>> ponEventDay;
    @Port(name = "parquet_user_pppoe_status_1440")
    private IDataOutput<JavaRDD<StructuredRecord>> pppoeEventDay;
    /**
     * Supplies the batchStartTime property that anchors the day and week windows.
     */
    @PipelineExecutionContext
    private IPipelineExecutionContext pipelineExecutionContext;

    @Override
    public void transform() {
        LOGGER.warn("PPPoE event data agg start.");
        // sparkInit is called first so that the SQL in doAllDataCount runs against an initialised
        // Spark context.
        sparkInit(input);
        doAllDataCount();
        LOGGER.warn("PPPoE event data agg end.");
    }

    private void doAllDataCount() {
        // A missing or non-numeric property makes parseLong throw NumberFormatException and ends
        // the batch. The value is compared with millisecond times minus 7 * 86400000.
        long startTime = Long.parseLong(pipelineExecutionContext.getProperty("batchStartTime"));
        LOGGER.warn("[PerTimeAggDayPppoePlugin] task count time is {}", startTime);
        // Aliasing r1010_p1004 to oltUuid lets this table be joined through invSeq.
        String queryArea = "SELECT r1010_p1004 as oltUuid,r1010_p1100,r1010_p1101,r1010_p1102 "
                + "FROM carbon_inventory_res_1010_output";
        Dataset<Row> areaData = SparkUtils.doSQL(queryArea);
        Seq<String> invSeq = getInvSeq();
        Seq<String> ponSeq = getPonSeq();
        Dataset<Row> queryPonDay = getQueryPonDay();
        Dataset<Row> ponDay = getPonDay(queryPonDay);
        Dataset<Row> pppoeDay = getPppoeDay();
        // Day counts use only the batch data; week counts add up to seven days of stored history.
        Dataset<Row> pppoeDayCount = doPppoeDataCountByPeriod(startTime, PppoeConstant.PERIOD_DAY, pppoeDay);
        Dataset<Row> ponDayCount = doPonDataCountByPeriod(startTime, PppoeConstant.PERIOD_DAY, ponDay);
        Dataset<Row> ponWeekCount = doPonDataCountByPeriod(startTime, PppoeConstant.PERIOD_WEEK, ponDay);
        // Reads the reasons stored by earlier runs of this plugin's converge output, so a reason
        // survives on days with no new failure.
        String queryLastFailReason = "SELECT account,mac,lastOnlineFailReason,lastOfflineReason "
                + "FROM parquet_pppoe_pon_event_converge_output";
        Dataset<Row> lastFailReason = getLastFailReason(queryLastFailReason);
        Seq<String> usingColumns = getUsingColumns();
        String queryRmdataInfo = "SELECT bandAccount as user_name,ontMac as user_mac,oltNeIP as ne_ip,pon_port,"
                + "ontID,oltUuid FROM csv_inventory_fastresolve_videoUser_output";
        // The week counts are the left side of every join below, so each user present there
        // produces at least one output row.
        Dataset<Row> pppoeWeekCount = doPppoeDataCountByPeriod(startTime, PppoeConstant.PERIOD_WEEK, pppoeDay);
        Dataset<Row> rmDataInfo = getRmData(usingColumns, queryRmdataInfo, pppoeWeekCount);
        LOGGER.warn("Start union all data.");
        // The using-column joins merge user_name and user_mac into single columns. Left-outer
        // joins keep users that have no inventory, reason, day or PON match, leaving those fields
        // null. coalesce prefers today's reason and falls back to the stored one, and bras_ip
        // comes from the week counts.
        Dataset<Row> aggData = pppoeWeekCount.join(rmDataInfo, usingColumns, "left_outer")
                .join(lastFailReason, usingColumns, "left_outer")
                .join(pppoeDayCount, usingColumns, "left_outer")
                .join(ponDayCount, ponSeq, "left_outer")
                .join(ponWeekCount, ponSeq, "left_outer")
                .join(areaData, invSeq,"left_outer")
                .select(lit(startTime).as("time_id"), col("user_name").as("account"), col("user_mac").as("mac"),
                        coalesce(pppoeDayCount.col("lastOnlineFailReason"),
                                lastFailReason.col("lastOnlineFailReason")).as("lastOnlineFailReason"),
                        coalesce(pppoeDayCount.col("lastOfflineReason"),
                                lastFailReason.col("lastOfflineReason")).as("lastOfflineReason"),
                        pppoeDayCount.col("lastDayOnlineFailTimes"), pppoeDayCount.col("lastDayOfflineTimes"),
                        pppoeDayCount.col("lastDayOnlineLess10m"), ponDayCount.col("lastDayLosiTimes"),
                        ponDayCount.col("lastDayDgiTimes"), ponDayCount.col("lastDayLosTimes"),
                        pppoeWeekCount.col("lastWeekOnlineFailTimes"), pppoeWeekCount.col("lastWeekOfflineTimes"),
                        pppoeWeekCount.col("lastWeekOnlineLess10m"), ponWeekCount.col("lastWeekLosiTimes"),
                        ponWeekCount.col("lastWeekDgiTimes"), ponWeekCount.col("lastWeekLosTimes"), col("oltUuid"),
                        areaData.col("r1010_p1100").as("area1"), areaData.col("r1010_p1101").as("area2"),
                        areaData.col("r1010_p1102").as("area3"), col("bras_ip"));
        addResult(pppoeDay, queryPonDay, aggData);
    }

    /**
     * A single-key list for the oltUuid join; because it is a using-column join, the output keeps
     * one oltUuid column.
     */
    private Seq<String> getInvSeq() {
        List<String> invColumnList = new ArrayList<>(1);
        invColumnList.add("oltUuid");
        return JavaConverters.asScalaBufferConverter(invColumnList).asScala();
    }

    private Seq<String> getUsingColumns() {
        List<String> columnList = new ArrayList<>(2);
        columnList.add("user_name");
        columnList.add("user_mac");
        return JavaConverters.asScalaBufferConverter(columnList).asScala();
    }

    /**
     * online_time is logout_time minus login_time. Only values strictly between 0 and 600000 count
     * as short sessions, so zero or negative differences are ignored.
     */
    private Dataset<Row> getPppoeDay() {
        return SparkUtils.doSQL("SELECT time_id,login_time,logout_time,user_name,user_mac,status,offline_reason,"
                + "bras_ip,(logout_time - login_time) as online_time FROM parquet_user_pppoe_status_15m_output");
    }

    /**
     * Keeps time_id, cause_info and importTime, which getPonDay drops; this full row set is what
     * ponEventDay receives.
     */
    private Dataset<Row> getQueryPonDay() {
        return SparkUtils.doSQL("SELECT time_id,name,status,ne_ip,location,event_time,cleared_time,cause,cause_info"
                + ",importTime FROM parquet_fastresolve_pon_event_15m_output");
    }

    /**
     * Renaming account and mac to user_name and user_mac lets usingColumns join these rows to the
     * week counts.
     */
    private Dataset<Row> getLastFailReason(String queryLastFailReason) {
        return SparkUtils.doSQL(queryLastFailReason).select(col("account").as("user_name"),
                col("mac").as("user_mac"), col("lastOnlineFailReason"), col("lastOfflineReason"));
    }

    /**
     * Prefixes the location with "GPON " and keeps the same seven columns, in the same order, as
     * the history query in doPonDataCountByPeriod. This matters because union matches columns by
     * position. For example, location "0/1/2" becomes "GPON 0/1/2".
     */
    private Dataset<Row> getPonDay(Dataset<Row> queryPonDay) {
        return queryPonDay.select(col("name"), col("status"), col("ne_ip"),
                concat_ws(" ", lit("GPON"), col("location")).as("location"), col("event_time"), col("cleared_time"),
                col("cause"));
    }

    private Seq<String> getPonSeq() {
        List<String> ponColumnList = new ArrayList<>(2);
        ponColumnList.add("ne_ip");
        ponColumnList.add("location");
        return JavaConverters.asScalaBufferConverter(ponColumnList).asScala();
    }

    /**
     * The left_semi join keeps only inventory rows whose user appears in the week counts and adds
     * no columns from them. location is pon_port and ontID joined by "/", so "0/1/2" and "5" give
     * "0/1/2/5"; concat_ws skips a null part.
     */
    private Dataset<Row> getRmData(Seq<String> usingColumns, String queryRmdataInfo, Dataset<Row> pppoeWeekCount) {
        return SparkUtils.doSQL(queryRmdataInfo).join(pppoeWeekCount.select(col("user_name"), col("user_mac")),
                usingColumns, "left_semi").select(col("user_name"), col("user_mac"),
                col("ne_ip"), col("pon_port"), concat_ws("/", col("pon_port"), col("ontID")).as("location"),
                col("oltUuid"));
    }

    private void addResult(Dataset<Row> pppoeDay, Dataset<Row> queryPonDay, Dataset<Row> aggData) {
        // Each count() runs a separate Spark job on the aggregate and is used only for logging.
        LOGGER.warn("Start write to output port, agg count is {}.", aggData.count());
        // distinct drops identical rows, which the joins can produce when one user matches several
        // inventory or stored-reason rows.
        Dataset<Row> disAgg = aggData.distinct();
        LOGGER.warn("disAgg count is {}.", disAgg.count());
        outWriteNext(disAgg, convergeDataTopic, sparkUtil);
        outWriteNext(disAgg, convergeDataFile, sparkUtil);
        outWriteNext(pppoeDay, pppoeEventDay, sparkUtil);
        outWriteNext(queryPonDay, ponEventDay, sparkUtil);
    }

    /**
     * History covers status 2 events from seven days before startTime, that is startTime minus
     * 604800000 ms. It is read only for the week period.
     */
    private Dataset<Row> doPonDataCountByPeriod(long startTime, int period, Dataset<Row> dayData) {
        String queryPonByPeriod = "SELECT name,status,ne_ip,concat_ws(' ',"
                + "'GPON',location) as location,event_time,cleared_time,cause "
                + "FROM parquet_fastresolve_pon_event_output "
                + "WHERE status = 2 AND event_time >= (" + startTime + " - (7 * 86400000))";
        // union is positional, so the history select must list columns in the same order as
        // getPonDay.
        Dataset<Row> ponDataset = (period == PppoeConstant.PERIOD_DAY) ? dayData : SparkUtils.doSQL(queryPonByPeriod).union(dayData);
        if (period == PppoeConstant.PERIOD_DAY) {
            // when yields null for other causes and count skips nulls, so each column counts only
            // the rows with that cause.
            Dataset<Row> ponDay = ponDataset.groupBy(col("ne_ip"), col("location"))
                    .agg(count(when(col("cause").equalTo(PppoeConstant.PON_STATUS_LOSI), 1)).as("lastDayLosiTimes"),
                            count(when(col("cause").equalTo(PppoeConstant.PON_STATUS_DGI), 1)).as("lastDayDgiTimes"),
                            count(when(col("cause").equalTo(PppoeConstant.PON_STATUS_LOS), 1)).as("lastDayLosTimes"));
            // Locations whose own LOS count is zero form the left side. Locations with LOS get a
            // trailing "/" so that, for example, "GPON 0/1/2/" is contained in "GPON 0/1/2/5". The
            // port's LOS count is therefore attached to each location under it on the same NE.
            // Locations with a positive LOS count do not appear as result rows, and a location
            // matched by several LOS rows is repeated.
            Dataset<Row> unLos = ponDay.filter(col("lastDayLosTimes").equalTo(0))
                    .select(col("ne_ip"), col("location"), col("lastDayLosiTimes"), col("lastDayDgiTimes"));
            Dataset<Row> losData = ponDay.filter(col("lastDayLosTimes").gt(0))
                    .select(col("ne_ip"), concat(col("location"), lit("/")).as("location"),
                            col("lastDayLosTimes"));
            return unLos.join(losData, unLos.col("ne_ip").equalTo(losData.col("ne_ip"))
                    .and(unLos.col("location").contains(losData.col("location"))),
                    "left_outer").select(unLos.col("ne_ip"), unLos.col("location"), col("lastDayLosiTimes"),
                            col("lastDayDgiTimes"), col("lastDayLosTimes"));
        }
        // Same grouping and LOS attachment as the day branch, with week column names.
        Dataset<Row> ponDay = ponDataset.groupBy(col("ne_ip"), col("location"))
                .agg(count(when(col("cause").equalTo(PppoeConstant.PON_STATUS_LOSI), 1)).as("lastWeekLosiTimes"),
                        count(when(col("cause").equalTo(PppoeConstant.PON_STATUS_DGI), 1)).as("lastWeekDgiTimes"),
                        count(when(col("cause").equalTo(PppoeConstant.PON_STATUS_LOS), 1)).as("lastWeekLosTimes"));
        Dataset<Row> unLos = ponDay.filter(col("lastWeekLosTimes").equalTo(0))
                .select(col("ne_ip"), col("location"), col("lastWeekLosiTimes"), col("lastWeekDgiTimes"));
        Dataset<Row> losData = ponDay.filter(col("lastWeekLosTimes").gt(0))
                .select(col("ne_ip"), concat(col("location"), lit("/")).as("location"),
                        col("lastWeekLosTimes"));
        // Only the location's own LOSI and DGI counts are kept; the LOS count comes from the
        // matching port-level rows.
        return unLos.join(losData, unLos.col("ne_ip").equalTo(losData.col("ne_ip"))
                .and(unLos.col("location").contains(losData.col("location"))),
                "left_outer").select(unLos.col("ne_ip"), unLos.col("location"), col("lastWeekLosiTimes"),
                col("lastWeekDgiTimes"), col("lastWeekLosTimes"));
    }

    /**
     * Mirrors doPonDataCountByPeriod for user sessions, grouping by user_name and user_mac instead
     * of NE and location.
     */
    private  Dataset<Row> doPppoeDataCountByPeriod(long startTime, int period, Dataset<Row> dayData) {
        // The null checks on user_name and user_mac apply only to the history table, not to the
        // unioned batch rows.
        String queryPppoeByPeriod = "SELECT time_id,login_time,logout_time,user_name,user_mac,status,offline_reason"
                + ",bras_ip,(logout_time - login_time) as online_time "
                + "FROM parquet_user_pppoe_status_output WHERE time_id >= ("
                + startTime + " - (7 * 86400000)) and user_name is not null and user_mac is not null";
        // union is positional, so this select must keep the column order of getPppoeDay.
        Dataset<Row> pppoeDataset = (period == PppoeConstant.PERIOD_DAY) ? dayData : SparkUtils.doSQL(queryPppoeByPeriod).union(dayData);
        if (period == PppoeConstant.PERIOD_DAY) {
            List<String> reason = new ArrayList<>(2);
            reason.add("user_name");
            reason.add("user_mac");
            // Each join key is the user pair plus a timestamp column, built from copies of the
            // shared base list.
            List<String> onlineFailedRea = new ArrayList<>(reason);
            onlineFailedRea.add("last_onlinefail_time");
            Seq<String> onlineFailSeq = JavaConverters.asScalaBufferConverter(onlineFailedRea).asScala();
            List<String> offlineRea = new ArrayList<>(reason);
            offlineRea.add("last_offline_time");
            Seq<String> offlineSeq = JavaConverters.asScalaBufferConverter(offlineRea).asScala();
            // max over when(...) gives the latest logout_time of each status per user, which the
            // joins below use to select that event's reason.
            Dataset<Row> agg = pppoeDataset.groupBy(col("user_name"), col("user_mac"))
                    .agg(count(when(col("status").equalTo(PppoeConstant.USER_STATUS_DIAL_FAILED), 1)).as("lastDayOnlineFailTimes"),
                            count(when(col("status").equalTo(PppoeConstant.USER_STATUS_ABNORMAL_OFFLINE), 1)).as("lastDayOfflineTimes"),
                            count(when(col("online_time").lt(MILLISECOND_10M)
                                    .and(col("online_time").gt(0)), 1)).as("lastDayOnlineLess10m"),
                            max(when(col("status").equalTo(PppoeConstant.USER_STATUS_DIAL_FAILED), col("logout_time")))
                                    .as("last_onlinefail_time"),
                            max(when(col("status").equalTo(PppoeConstant.USER_STATUS_ABNORMAL_OFFLINE), col("logout_time"))).as("last_offline_time"));
            // Joining on user plus last_onlinefail_time keeps only the failure rows whose
            // logout_time equals the maximum, which brings in their reason. Equal timestamps yield
            // several rows. A user with no failure has a null time, which matches nothing and
            // leaves the reason null.
            Dataset<Row> onlineFailed = pppoeDataset.filter(col("status").equalTo(PppoeConstant.USER_STATUS_DIAL_FAILED))
                    .select(col("user_name"), col("user_mac"), col("logout_time").as("last_onlinefail_time"),
                        col("offline_reason").as("lastOnlineFailReason"));
            Dataset<Row> offline = pppoeDataset.filter(col("status").equalTo(PppoeConstant.USER_STATUS_ABNORMAL_OFFLINE))
                    .select(col("user_name"), col("user_mac"), col("logout_time").as("last_offline_time"),
                            col("offline_reason").as("lastOfflineReason"));
            return agg.join(onlineFailed, onlineFailSeq, "left_outer").join(offline, offlineSeq, "left_outer");
        }
        // last takes whichever bras_ip Spark meets last within the group, and that order is not
        // fixed after a shuffle.
        return pppoeDataset.groupBy(col("user_name"), col("user_mac"))
                .agg(count(when(col("status").equalTo(PppoeConstant.USER_STATUS_DIAL_FAILED), 1))
                        .as("lastWeekOnlineFailTimes"),
                        count(when(col("status").equalTo(PppoeConstant.USER_STATUS_ABNORMAL_OFFLINE), 1)).as("lastWeekOfflineTimes"),
                        count(when(col("online_time")
                                .lt(MILLISECOND_10M).and(col("online_time").gt(0)), 1)).as("lastWeekOnlineLess10m"),
                        last(col("bras_ip")).as("bras_ip"));
    }
}
