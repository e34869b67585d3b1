/*
 * Writes Spark DataFrames as ORC, gzip or plain delimited text, Hive partitions, bucketed tables
 * and Kudu tables. The Hive helpers write the files first and then register that directory as a
 * partition with ALTER TABLE. The Kudu helpers read the table name and key columns from
 * kudu-base.yml through Utils on every call and pass the DataFrame to KuduHandle.
 */
package com.mobvista.dataflow.apis

import com.mobvista.dataflow.Dataflow.BucketParm
import com.mobvista.dataflow.apis.kuduUtils.KuduHandle
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

class Output {

  /**
   * Coalesce caps the output at this many files; it only merges partitions, so a value above the
   * current partition count changes nothing.
   */
  def saveDFAsORC(df: DataFrame, path: String, coalesce: Int): Unit = {
    this.saveDFAsORC(df.coalesce(coalesce), path)
  }

  def saveDFAsORC(df: DataFrame, path: String): Unit = {
    df.write.mode(SaveMode.Overwrite).format("orc").save(path)
  }

  /**
   * Each row becomes one line joined by sep, e.g. Row("a", 1, null) with "\t" gives "a\t1\tnull".
   */
  def saveDFAsTxtGz(df: DataFrame, path: String, sep: String, COALESCE: Int): Unit = {
    val rdd = df.coalesce(COALESCE)
      .rdd
      .map(_.mkString(sep))
    // saveAsTextFile fails if the path already exists, unlike the ORC writer's Overwrite mode.
    rdd.saveAsTextFile(path, classOf[GzipCodec])
  }

  def saveDFAsTxtGz(df: DataFrame, path: String, sep: String): Unit = {
    val rdd = df.rdd.map(_.mkString(sep))
    rdd.saveAsTextFile(path, classOf[GzipCodec])
  }

  def saveDFAsTxt(df: DataFrame, path: String, sep: String): Unit = {
    val rdd = df.rdd.map(_.mkString(sep))
    rdd.saveAsTextFile(path)
  }

  def saveDFAsOrcOnHive(ss: SparkSession, df: DataFrame, savePath: String, tableName: String, partition: String) = {
    // The partition spec is pasted in verbatim, e.g. "dt='x', hh='01'", so it must already be
    // valid HiveQL; savePath is wrapped in single quotes.
    val sqlExp = s"ALTER TABLE ${tableName} ADD IF NOT EXISTS PARTITION (${partition}) LOCATION \'${savePath}\'"
    println("savePath -> " + savePath + "\nsqlExp -> " + sqlExp)
    // Data is written before the SQL runs, so the partition points at existing files; with IF NOT
    // EXISTS, rerunning on an existing partition keeps its old location.
    this.saveDFAsORC(df, savePath)
    ss.sql(sqlExp)
  }

  def saveDFAsTextOnHive(ss: SparkSession,df: DataFrame, separator: String, savePath: String, tableName: String, partition: String) = {
    val sqlExp = s"ALTER TABLE ${tableName} ADD IF NOT EXISTS PARTITION (${partition}) LOCATION \'${savePath}\'"
    println("savePath -> " + savePath + "\nsqlExp -> " + sqlExp)
    // Uses the gzip writer without coalesce, so it writes one file per DataFrame partition.
    this.saveDFAsTxtGz(df, savePath, separator)
    ss.sql(sqlExp)
  }

  def saveAsBucketTable(bucketParm: BucketParm): Unit = {
    // Repartitioning on the bucket column groups equal values before bucketBy and sortBy split
    // them into bucketNum sorted buckets; bucketing requires saveAsTable rather than save.
    bucketParm.df
      .repartition(bucketParm.coalesceNum,col(bucketParm.bucketColum))
      .write
      .partitionBy(bucketParm.partitionByColum: _*)
      .format("orc")
      .option("encoding", "UTF-8")
      .option("orc.compress", "zlib")
      .options(Map("path"-> bucketParm.savePath))
      .mode(bucketParm.saveMode)
      .option("fs.s3a.committer.name", "partitioned")
      .option("fs.s3a.committer.staging.conflict-mode", "replace")
      .bucketBy(bucketParm.bucketNum, bucketParm.bucketColum)
      .sortBy(bucketParm.bucketColum)
      .saveAsTable(bucketParm.tableName)
  }

  val APPEND: String = "append"
  val OVERWRITE: String = "overwrite"

  def saveHourlyDataToKudu(spark:SparkSession,df:DataFrame, dateTime:String): Unit = {
    val kuduHandle =new KuduHandle(spark)
    val utils=new Utils()
    val kuduConf = utils.parseConfig("kudu-base.yml")
    val kuduTableName = utils.transArrayToString(kuduConf, "kuduTableName")
    val rangeKey=utils.transArrayToString(kuduConf,"rangeKeyColumn")
    kuduHandle.insertTable(df,kuduTableName,rangeKey,dateTime)
  }
  def saveDFToKudu(spark:SparkSession,df:DataFrame): Unit ={
    val kuduHandle =new KuduHandle(spark)
    val utils=new Utils()
    val kuduConf = utils.parseConfig("kudu-base.yml")
    val kuduTableName = utils.transArrayToString(kuduConf, "kuduTableName")
    val rangeKey=utils.transArrayToString(kuduConf,"rangeKeyColumn")
    val hashKeys=utils.transArrayToString(kuduConf,"hashKeyColumns")
    // Both checks must return true, or require throws IllegalArgumentException before anything is
    // upserted.
    require(kuduHandle.hasPrimaryKeys(df,utils), s"主键缺失，检查一下dataframe里是否包含 $rangeKey,$hashKeys 这几个字段")
    require(kuduHandle.hasConflictCols(df,utils), "dataframe里有和base同名的字段，base字段不允许更改，请去除相关字段或者rename")
    kuduHandle.upsertTable(df, kuduTableName)

  }



}
