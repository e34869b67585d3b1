/*
 * Holds DataFrame transformations and write helpers. It spreads skewed data with a random key,
 * joins a small table by broadcast, and joins a medium table after pre-filtering the large one by
 * its keys. It writes bucketed, partitioned ORC Hive tables. The Kudu methods read the table name,
 * and for partition drops the range column, from "kudu-base.yml" on every call, then hand the work
 * to KuduHandle.
 */
package com.mobvista.dataflow.apis

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

import com.mobvista.dataflow.apis.kuduUtils.KuduHandle

class Handle {

  //数据shuffle,解决数据倾斜
  def getRandShuffleDF (ss:SparkSession, inputDF: DataFrame, repartitionNum: Int): DataFrame ={
    import ss.sqlContext.implicits._

    // Repartitioning on a random column ignores the original key values, so rows spread about
    // evenly over repartitionNum partitions. For example, 200 gives roughly equal partitions even
    // when one key dominates. The helper column is dropped afterward.
    inputDF.withColumn("rand", rand()).repartition(repartitionNum, $"rand").drop("rand")
  }

  //小表join大表：广播join
  def broadcastJoin (smallLeftDF: DataFrame, smallDFKey: String, largeRightDF: DataFrame, largeDFKey: String,
                     joinType: String): DataFrame ={
    // The broadcast hint copies smallLeftDF to every executor, so the large side is joined without
    // being shuffled.
    broadcast(smallLeftDF).join(largeRightDF, col(largeDFKey) === col(smallDFKey), joinType)
  }

  //中表left join大表：如果左表关联Key重复值较多请勿使用，会导致数据膨胀
  def filterKeyJoin (mediumLeftDF: DataFrame, mediumDFKey: String, largeRightDF: DataFrame, largeDFKey: String,
                     joinType: String): DataFrame ={
    // The distinct keys of the medium table inner-join the large table first, which trims it to
    // matching rows. The medium key column is then dropped, so the final join sees it from the
    // left side only.
    val joinKeyDF = mediumLeftDF.select(mediumDFKey).dropDuplicates(mediumDFKey)
    val filterDF = largeRightDF.join(joinKeyDF, col(largeDFKey) === col(mediumDFKey), "inner").drop(mediumDFKey)
    mediumLeftDF.join(filterDF, col(largeDFKey) === col(mediumDFKey), joinType)
  }

  /**
   *按bucket保存hive表
    * df: DataFrame,
    *                         tableName: String, 表名
    *                         outBasePath: String,  表存储路径
    *                         coalesceNum: Int, 小文件个数
    *                         bucketNum: Int, 分桶数
    *                         bucketColum: String, 分桶字段
    *                         saveMode: String, overwrite or append
    *                         partitionByColum: String 分区字段
   */
  def saveAsBucketTable (df: DataFrame,
                         tableName: String,
                         outBasePath: String,
                         coalesceNum: Int,
                         bucketNum: Int,
                         bucketColum: String,
                         saveMode: String,
                         partitionByColum: String
                        ): Unit = {
    // Repartitioning on the bucket column puts all rows with one bucket value in a single task,
    // which keeps the number of files per bucket low.
    df
      .repartition(coalesceNum, col(bucketColum))
      .write.format("orc")
      .option("orc.compress", "zlib")
      .partitionBy(partitionByColum)
      .options(Map("path" -> outBasePath))
      .mode(saveMode)
      .option("fs.s3a.committer.name", "partitioned")
      .option("fs.s3a.committer.staging.conflict-mode", "replace")
      .bucketBy(bucketNum, bucketColum)
      .sortBy(bucketColum)
      .saveAsTable(tableName)
  }

  def addKuduColumns(ss: SparkSession, columnsString: String): Unit = {
    val kuduHandle = new KuduHandle(ss)

    val utils = new Utils
    val kuduConf = utils.parseConfig("kudu-base.yml")
    val kuduTableName = utils.transArrayToString(kuduConf, "kuduTableName")

    kuduHandle.addColumns(kuduTableName, columnsString)
  }

  def dropKuduRangePartition(ss: SparkSession, dateTime: String): Unit = {
    val kuduHandle = new KuduHandle(ss)

    val utils = new Utils
    val kuduConf = utils.parseConfig("kudu-base.yml")
    val kuduTableName = utils.transArrayToString(kuduConf, "kuduTableName")
    val rangeKey = utils.transArrayToString(kuduConf, "rangeKeyColumn")
    // The upper bound is dateTime plus one as an integer, so "17" gives "18". A non-numeric
    // dateTime throws NumberFormatException.
    val upper = (dateTime.toInt + 1).toString

    kuduHandle.dropRangePartition(kuduTableName, rangeKey, dateTime, upper)
  }
}
