/*
 * Reads source data into DataFrames. Delimited text uses a schema built by Utils from column
 * names, ORC is read from a path, Hive runs SQL, and Kudu reads go to QueryKudu with hour bounds
 * and the column list.
 */
package com.mobvista.dataflow.apis

import org.apache.spark.sql.{DataFrame, SparkSession}
import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.kuduUtils.QueryKudu

class Input {

  /**
   * Defaults to tab-separated input.
   */
  def txt(ss: SparkSession, inputPath: String, schemaArr: Array[String]): DataFrame ={
    txt(ss, inputPath, schemaArr, "\t")
  }

  def txt(ss: SparkSession, inputPath: String, schemaArr: Array[String], delimiter: String): DataFrame ={

    val schema = Dataflow.utils.getStructType(schemaArr)

    // The CSV reader runs with no header, so the first line counts as data. Whitespace around each
    // field is trimmed.
    ss.sqlContext.read.format("csv")
      .schema(schema)
      .option("header", "false")
      .option("delimiter", delimiter)
      .option("ignoreLeadingWhiteSpace", "true")
      .option("ignoreTrailingWhiteSpace", "true")
      .load(inputPath)
  }

  def orc(ss: SparkSession, inputPath: String): DataFrame ={
    ss.sqlContext.read.format("orc").load(inputPath)
  }

  def hive(ss: SparkSession, sql: String): DataFrame ={
    ss.sql(sql)
  }

  def kudu(ss: SparkSession, begin_hour: String, end_hour: String, colsArrayList: Seq[String]): DataFrame  = {
    import scala.collection.JavaConverters._

    // Copies the Scala column Seq into a java.util.ArrayList, which is the form passed to
    // readKudu.
    implicit class AsArrayList[T](input: Seq[T]) {
      def asArrayList: java.util.ArrayList[T] = {
        new java.util.ArrayList[T](input.asJava)
      }
    }
    QueryKudu.readKudu(ss, begin_hour, end_hour, colsArrayList.asArrayList)
  }

  def kudu(ss: SparkSession, begin_hour: String, end_hour: String, colsArrayList: Seq[String],
           kuduMaster: String): DataFrame  = {
    import scala.collection.JavaConverters._

    implicit class AsArrayList[T](input: Seq[T]) {
      def asArrayList: java.util.ArrayList[T] = {
        new java.util.ArrayList[T](input.asJava)
      }
    }

    // Unlike the other overload, this one names the Kudu master and passes true for
    // withPrimaryKey.
    val withPrimaryKey = true
    QueryKudu.readKudu(ss, begin_hour, end_hour, colsArrayList.asArrayList, kuduMaster, withPrimaryKey)
  }
}
