/*
 * Reads Kudu rows for a fixed hour range, writes them as CSV to S3, then builds rows from a Hive
 * table for one hour and saves them back to Kudu. The column lists come from kudu-base.yml through
 * Utils, and the first argument selects both the output date and the Hive partition.
 */
package com.mobvista.dataflow.example.kuduHandleExample

import java.net.URI

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.{SaveMode, SparkSession}

object KuduExample {
  def main(args: Array[String]): Unit = {

    val spark = SparkSession
      .builder()
      .appName("HiveToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "s3://sample-bucket/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    // Throws if the job is started without arguments.
    val day_hour = args(0)
    // For example, "2019060101" gives date "20190601"; substring throws on arguments shorter than
    // eight characters.
    val date = day_hour.substring(0, 8)
    val util = new Utils
    val parm = util.parseConfig("kudu-base.yml")
    val rangeCol = util.transArrayToString(parm, "rangeKeyColumn")
    // This is a var because the insert query later reuses it with day_hour removed, since that
    // query selects day_hour on its own.
    var hashCols = util.transArrayToString(parm, "hashKeyColumns")
    val externalCols = "week_new,hour_new,language,country_code,appid_category"

    try {
      val queryCols = rangeCol + "," + hashCols + "," + externalCols
      val colsArrayList = queryCols.split(",")

      //查询kudu
      val kuduDF = Dataflow.input.kudu(spark, "2019060101", "2019060205", colsArrayList)

      Dataflow.input.kudu(spark, "2019060101", "2019060205", colsArrayList)

      //输出到s3
      val output = "s3://sample-bucket/dataplatform/DataWareHouse/offline/test_mydata8"
      // Deletes the output path recursively so the CSV write starts from an empty directory.
      FileSystem.get(new URI(s"s3://sample-bucket"), spark.sparkContext.hadoopConfiguration).delete(new Path(output), true)
      kuduDF.write.mode(SaveMode.Overwrite).csv(output)

      //插入kudu
      hashCols = hashCols.replace("day_hour,","")
      // The external columns are packed into one aggCols string, separated by the \002 control
      // character.
      val sql =
        // Only "day_hour," with its trailing comma was removed, so a day_hour listed last in
        // hashCols still appears here.
        s"""
           |select '$date' as $rangeCol,
           |'$day_hour' as day_hour,
           |$hashCols,
           |concat_ws('\002',$externalCols) as aggCols
           |from demo_test.algo_data_daily where dt='$day_hour'
        """.stripMargin
      val testInsertDF = spark.sql(sql)
      // The written columns are range key, day_hour, hash keys, then aggCols.
      Dataflow.output.saveDFToKudu(spark,testInsertDF)

    } finally {
      // Runs even when a query or write throws, so the session is always stopped.
      spark.stop()
    }

  }
}
