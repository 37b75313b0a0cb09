package com.huawei.fastresolve.common.parquet;

/**
 * parquet constant
 */

public interface ParquetConstant {

    /**
     * root path for HDFS storage
     */
    String HDFS_ROOT = "hdfs://hacluster/";

    /**
     * root path for dataset storage
     */
    String ODAE_DATASET_PATH = "hdfs://hacluster/srv/bigdata/datasets/_DEFAULT/";

    /**
     * Partition Policy Name
     */
    String PART_POLICY_NAME = "DEFAULT";

    /**
     * Folder name for not reported timestamp
     */
    String NO_TIME_FLOADER = "0000000000";
}
