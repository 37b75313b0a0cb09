/*
 * Connects schema descriptions given as SchemaField arrays to Spark SQL. It maps four
 * SchemaFieldType values to Spark types, builds a StructType, and projects a Dataset onto an
 * output schema, casting columns whose type differs and filling missing ones with typed nulls. It
 * also replaces #{name} placeholders in tql text from a parameter map and formats MessageFormat
 * patterns in the root locale. The type map is built once at class load and is read-only
 * afterwards.
 */
package com.huawei.fastresolve.common.util;

import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaFieldType;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.catalyst.parser.ParseException;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Tql解析类
 */
public final class TqlUtil {
    private static final Logger LOG = LoggerFactory.getLogger(TqlUtil.class);

    private static final int QUOTE_INDEX = -1;

    private static final int SUB_BEGIN = 0;

    private static final int START_QUOTE_INDEX = 1;

    private static final int END_QUOTE_INDEX = 2;

    /**
     * Maps STRING, LONG, DOUBLE and INTEGER only; any other SchemaFieldType makes getDataType
     * return null.
     */
    private static final Map<SchemaFieldType, DataType> DATATYPE_HOUSE;

    static {
        Map<SchemaFieldType, DataType> typeCache = new HashMap<>();
        typeCache.put(SchemaFieldType.STRING, DataTypes.StringType);
        typeCache.put(SchemaFieldType.LONG, DataTypes.LongType);
        typeCache.put(SchemaFieldType.DOUBLE, DataTypes.DoubleType);
        typeCache.put(SchemaFieldType.INTEGER, DataTypes.IntegerType);
        DATATYPE_HOUSE = Collections.unmodifiableMap(typeCache);
    }

    private TqlUtil() {
        LOG.info("[TQLUtil] constructor");
    }

    /**
     * 获取structType
     * 
     * @param inputSchema
     *            Tql结构化类型
     * @return 返回structType
     */
    public static StructType toStructType(SchemaField[] inputSchema) {
        // Every field is created nullable, in the same order as inputSchema.
        StructField[] structFields = new StructField[inputSchema.length];
        for (int i = 0; i < inputSchema.length; i++) {
            SchemaField schemaField = inputSchema[i];
            DataType dataType = getDataType(schemaField.getDataType());
            StructField structField = DataTypes.createStructField(schemaField.getName(), dataType, true);
            structFields[i] = structField;
        }
        return DataTypes.createStructType(structFields);
    }

    /**
     * 选择指定字段
     * 
     * @param input
     *            输入的dataSet
     * @param outputSchema
     *            输出的类型
     * @param session
     *            SparkSession对象
     * @return 指定字段的dataSet
     */
    public static Dataset<Row> selectColumns(Dataset<Row> input, SchemaField[] outputSchema, SparkSession session) {
        // Output columns follow outputSchema's order; input columns not named in it are dropped by
        // the final select.
        int outColNumber = outputSchema.length;
        Column[] outPutCols = new Column[outColNumber];

        StructType inputStruct = input.schema();

        for (int index = 0; index < outColNumber; index++) {
            SchemaField outputField = outputSchema[index];
            String colName = outputField.getName();
            SchemaFieldType outputFieldType = outputField.getDataType();
            DataType outputType = getDataType(outputFieldType);
            Column outCol = null;
            boolean isNeedCast = false;

            // getFieldIndex returns an Option, so a missing column is detected without the
            // exception that StructType.apply throws for an unknown name.
            Option<Object> colIndexOption = inputStruct.getFieldIndex(colName);
            if (colIndexOption.isDefined()) {
                StructField inputField = inputStruct.apply(colName);
                DataType inputType = inputField.dataType();

                outCol = input.col(colName);
                // An existing column is cast only when its type differs from the target type, for
                // example a long column requested as STRING.
                isNeedCast = !outputType.equals(inputType);
            } else {
                try {

                    // A column absent from the input becomes a null literal aliased to the wanted
                    // name, and it is always cast so that it carries the output type. If the name
                    // cannot be parsed, the error is logged and this slot stays null.
                    Expression colExpression = session.sessionState().sqlParser()
                            .parseExpression("null as " + colName);

                    outCol = new Column(colExpression);
                    isNeedCast = true;
                } catch (ParseException e) {
                    LOG.error("select Columns properties failed...");
                }
            }
            if (isNeedCast && outCol != null) {
                outCol = outCol.cast(outputType);
            }

            outPutCols[index] = outCol;
        }
        return input.select(outPutCols);
    }

    /**
     * 获取DataType值
     * 
     * @param type
     *            类型
     * @return 返回对应的DataType
     */
    public static DataType getDataType(SchemaFieldType type) {
        return DATATYPE_HOUSE.get(type);
    }

    /**
     * Tql解析
     * 
     * @param tqlStr
     *            入参tql字符串
     * @param params
     *            规则参数
     * @return 解析后结果
     */
    public static String praseTql(String tqlStr, Map<String, String> params) {
        String oriStr = tqlStr;
        int startQuoteIndex;
        // Repeatedly replaces the first "#{key}" with params.get(key), restarting from the
        // beginning of the string each time, so a substituted value that itself contains "#{...}"
        // is expanded too. Example: "a=#{x}" with x mapped to "1" gives "a=1". An unclosed "#{" or
        // a key absent from params makes the whole result "".
        while ((startQuoteIndex = oriStr.indexOf("#{")) != QUOTE_INDEX) {
            int endQuoteIndex = oriStr.indexOf('}', startQuoteIndex);
            if (endQuoteIndex == QUOTE_INDEX) {
                return "";
            }
            String firstStr = oriStr.substring(SUB_BEGIN, startQuoteIndex);
            // The +2 skips the two characters "#{" and the +1 skips the closing '}', so replaceStr
            // is just the key.
            String replaceStr = oriStr.substring(startQuoteIndex + END_QUOTE_INDEX, endQuoteIndex);
            String endStr = oriStr.substring(endQuoteIndex + START_QUOTE_INDEX);
            Object value = params.get(replaceStr);
            if (value == null) {
                return "";
            }
            oriStr = firstStr + value + endStr;
        }
        return oriStr;
    }

    /**
     * MessageFormat.format in the root locale: numbers reach the tql text with a '.' decimal point
     * whatever the JVM's default locale
     *
     * @param tqlPattern
     *            tql with MessageFormat arguments
     * @param arguments
     *            arguments
     * @return formatted tql
     */
    public static String format(String tqlPattern, Object... arguments) {
        // Single quotes in tqlPattern are MessageFormat escapes, so a literal quote in the tql
        // must be written as two. Numbers are formatted with grouping, for example 1234.5 becomes
        // "1,234.5".
        return new MessageFormat(tqlPattern, Locale.ROOT).format(arguments);
    }
}
