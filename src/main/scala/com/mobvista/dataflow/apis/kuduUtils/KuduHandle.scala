/*
 * Wraps one Kudu master for a Spark session: it reads tables as DataFrames, changes schemas and
 * range partitions through the Kudu context's synchronous client, and writes rows by insert or
 * upsert. Partition bounds are built as partial rows that set only the string range key. The key
 * checks read the rangeKeyColumn and hashKeyColumns lists from the base config, so a caller can
 * test a DataFrame's columns before writing it.
 */
package com.mobvista.dataflow.apis.kuduUtils

import com.mobvista.dataflow.apis.Utils
import org.apache.kudu.Type
import org.apache.kudu.client.{AlterTableOptions, KuduTable}
import org.apache.kudu.spark.kudu.KuduContext
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._

class KuduHandle(spark: SparkSession, kuduMaster: String) {

  /* 默认使用kudu-base.yml里的kuduMaster */
  def this(spark: SparkSession) = this(spark, QueryKudu.kuduMaster)

  /**
   * Built on first use and shared by every alter, insert and upsert call; readTable goes through
   * the Spark reader instead and never creates it.
   */
  lazy val kuduContext = new KuduContext(kuduMaster, spark.sparkContext)

  def readTable(tableName: String): DataFrame = {
    spark.read.format("kudu").option("kudu.master", kuduMaster).option("kudu.table", tableName).load()
  }

  /* 每个逗号分隔的列名都加为可空的STRING列 */
  def addColumns(tableName: String, columnsString: String): Unit = {
    val options = new AlterTableOptions
    // Each piece is trimmed, so "a, b" adds columns a and b, and all of them go to Kudu in a
    // single alterTable request.
    columnsString.split(",").foreach(column => options.addNullableColumn(column.trim, Type.STRING))
    kuduContext.syncClient.alterTable(tableName, options)
  }

  /* 删除rangeKey上的分区 [lower, upper) */
  def dropRangePartition(tableName: String, rangeKey: String, lower: String, upper: String): Unit = {
    // Both bounds are plain strings, so the range key must be a STRING column for addString to
    // accept them.
    val (lowerRow, upperRow) = rangeBounds(kuduContext.syncClient.openTable(tableName), rangeKey, lower, upper)
    kuduContext.syncClient.alterTable(tableName, new AlterTableOptions().dropRangePartition(lowerRow, upperRow))
  }

  /* 分区 [dateTime, dateTime + 1) 不存在时先加上，再插入数据 */
  def insertTable(df: DataFrame, tableName: String, rangeKey: String, dateTime: String): Unit = {
    val table = kuduContext.syncClient.openTable(tableName)
    // Lists the table's range partitions using the client's default admin timeout and looks for
    // one whose decoded start key equals dateTime.
    val hasRange = table.getRangePartitions(table.getAsyncClient.getDefaultAdminOperationTimeoutMs).asScala
      .exists(_.getDecodedRangeKeyStart(table).getString(rangeKey) == dateTime)
    if (!hasRange) {
      // The upper bound is the next integer, so "20190710" gets the range from "20190710" to
      // "20190711"; a non-numeric dateTime throws NumberFormatException before any change is made.
      val (lowerRow, upperRow) = rangeBounds(table, rangeKey, dateTime, (dateTime.toInt + 1).toString)
      kuduContext.syncClient.alterTable(tableName, new AlterTableOptions().addRangePartition(lowerRow, upperRow))
    }
    // Runs on both paths, after the day's partition has been found or created.
    kuduContext.insertRows(df, tableName)
  }

  private def rangeBounds(table: KuduTable, rangeKey: String, lower: String, upper: String) = {
    val schema = table.getSchema
    val lowerRow = schema.newPartialRow()
    lowerRow.addString(rangeKey, lower)
    val upperRow = schema.newPartialRow()
    upperRow.addString(rangeKey, upper)
    (lowerRow, upperRow)
  }

  private def keyColumns(utils: Utils): Seq[String] = {
    // The range key comes first, then the hash keys; with the test config this gives date followed
    // by day_hour, ctr_label, cvr_label, extra5, unit_id and campaign_id.
    utils.parseConfigArr(QueryKudu.kuduBaseParm, "rangeKeyColumn") ++ utils.parseConfigArr(QueryKudu.kuduBaseParm, "hashKeyColumns")
  }

  /* dataframe里包含rangeKeyColumn和所有hashKeyColumns */
  def hasPrimaryKeys(df: DataFrame, utils: Utils): Boolean = {
    // Holds trivially when the config lists no key columns.
    keyColumns(utils).forall(df.columns.contains)
  }

  /* dataframe里没有base字段（kuduColumns中除主键以外的列）时为true */
  def hasConflictCols(df: DataFrame, utils: Utils): Boolean = {
    // The base columns are all configured Kudu columns minus the key columns.
    val baseColumns = QueryKudu.kuduAllCols.diff(keyColumns(utils))
    !df.columns.exists(baseColumns.contains)
  }

  def upsertTable(df: DataFrame, tableName: String): Unit = {
    kuduContext.upsertRows(df, tableName)
  }
}
