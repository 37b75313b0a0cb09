/*
 * Finds which dataset folders exist on the Hadoop file system for a query's time range.
 * getFileList picks candidate folder names, either the single no-time folder for ESlicePeriod.NONE
 * or one name per slice step. It checks each one through getFilePath's character validation and
 * the FileSystem from getFs, and returns only those that exist as directories, each ending in a
 * slash. getDatasetRoot supplies the root prefix these names are appended to.
 */
package com.huawei.fastresolve.common.parquet;

import com.huawei.fastresolve.common.util.LogEncode;
import com.huawei.fastresolve.common.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tool class for reading parquet.
 */
public final class ParquetUtil
{
    /**
     * One hour in milliseconds, equal to TimeCycleTool.HOUR.
     */
    public static final long HOUR = 3600000L;

    private static final Logger LOG = LoggerFactory.getLogger(ParquetUtil.class);

    /**
     * Each allowed punctuation character maps to itself; getFilePathImpl rejects any character
     * that is not a letter, a digit or a key here.
     */
    private static Map<String, String> legalChars;

    static
    {
        legalChars = new HashMap<>();
        legalChars.put(":", ":");
        legalChars.put("/", "/");
        legalChars.put("\\", "\\");
        legalChars.put("_", "_");
        legalChars.put("-", "-");
        legalChars.put(".", ".");
    }

    private ParquetUtil()
    {
        LOG.info("[ParquetUtil] constructor ");
    }

    /**
     * get dataset fold
     *
     * @param isDebugMode debug flag
     * @return dataset root path
     */
    public static String getDatasetRoot(boolean isDebugMode)
    {
        // Debug mode returns a relative path, otherwise the fixed HDFS dataset path.
        if (isDebugMode)
        {
            return "datasets/_DEFAULT/";
        }
        else
        {
            return ParquetConstant.ODAE_DATASET_PATH;
        }
    }

    /**
     * get file path
     *
     * @param conf            hadoop config
     * @param datasetRootPath dataset root path
     * @param slicePeriod       slice time
     * @param startTime       start time
     * @param endTime         end time
     * @return hdfs file paths
     * @throws IOException io exception
     */
    public static List<String> getFileList(Configuration conf, String datasetRootPath, ESlicePeriod slicePeriod,
                                           long startTime, long endTime) throws IOException
    {
        List<String> folderPaths = new ArrayList<>();
        // NONE has a zero period, which would never advance the loop below, so it is handled as
        // one fixed folder.
        if (slicePeriod == ESlicePeriod.NONE)
        {
            String fdTime = ParquetConstant.NO_TIME_FLOADER;
            FileSystem fs = getFs(conf);
            Path filePath = new Path(getFilePath(datasetRootPath + fdTime));
            if (null != fs && fs.exists(filePath) && fs.isDirectory(filePath))
            {
                folderPaths.add(datasetRootPath + fdTime + "/");
            }
        }
        else
        {
            // The folder names for the bounds are only logged; the loop below derives its own name
            // for each step.
            String fdStartTime = TimeUtil.dataSetFolderTime(startTime);
            String fdEndTime = TimeUtil.dataSetFolderTime(endTime);
            if (LOG.isInfoEnabled())
            {
                LOG.info("[timeRangePaths]:startTime,{};endTime,{}", startTime, endTime);
                LOG.info("[fdStartTime,fdEndTime]:{}, {}", fdStartTime, fdEndTime);
            }

            FileSystem fs = getFs(conf);

            // one folder per slice period in [startTime, endTime)
            for (long time = startTime; time < endTime; time += slicePeriod.getPeriod())
            {
                String fdTime = TimeUtil.dataSetFolderTime(time);
                Path filePath = new Path(getFilePath(datasetRootPath + fdTime));
                if (null != fs && LOG.isInfoEnabled())
                {
                    LOG.info("[scan] filePath exists");
                }
                // Missing paths and plain files are skipped rather than treated as errors.
                if (null != fs && fs.exists(filePath) && fs.isDirectory(filePath))
                {
                    folderPaths.add(datasetRootPath + fdTime + "/");
                }
            }
        }
        LOG.info("[timeRangePaths] folderPaths size is {}", folderPaths.size());
        return folderPaths;
    }

    /**
     * get file path
     *
     * @param path parquet file path
     * @return file path
     */
    public static String getFilePath(String path)
    {
        // Only the part before the last slash is validated; the final segment, with its leading
        // slash, is appended as given. A path without any slash is returned unchanged.
        if (path.contains("/"))
        {
            int lastSeparate = path.lastIndexOf('/');
            String preFixPath = path.substring(0, lastSeparate);
            preFixPath = getFilePathImpl(preFixPath);
            String postFixPath = path.substring(lastSeparate);
            return preFixPath + postFixPath;
        }
        return path;
    }

    private static String getFilePathImpl(String path)
    {
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < path.length(); i++)
        {
            char ch = path.charAt(i);
            // Character.isLetter and isDigit also accept non-ASCII letters and digits.
            if (Character.isDigit(ch) || Character.isLetter(ch))
            {
                temp.append(ch);
            }
            else
            {
                String key = String.valueOf(path.charAt(i));
                String value = legalChars.get(key);
                if (value == null)
                {
                    // The whole path is passed through LogEncode before it goes into the message.
                    throw new IllegalArgumentException("path Contains illegal characters: "
                            + LogEncode.encodeForLog(path));
                }
                else
                {
                    temp.append(value);
                }
            }
        }

        return temp.toString();
    }

    /**
     * get filesystem info
     *
     * @param conf hadoop config
     * @return FileSystem
     * @throws IOException io exception
     */
    private static FileSystem getFs(Configuration conf) throws IOException
    {
        // Failure to get the file system is logged and the same IOException is rethrown to the
        // caller.
        try
        {
            return FileSystem.get(conf);
        }
        catch (IOException e)
        {
            LOG.error("Fail to get 'FileSystem' from hadoop.");
            throw e;
        }
    }
}
