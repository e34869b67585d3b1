package com.mobvista.dataflow.apis.kuduUtils

import com.mobvista.dataflow.Dataflow.utils
import org.apache.spark.sql.{DataFrame, SparkSession}

import java.util
import scala.collection.JavaConverters._

object QueryKudu {
  val PRIMARYKEY: Set[String] = Set("date", "day_hour", "ctr_label", "cvr_label", "extra5", "unit_id", "campaign_id")
  val kuduBaseParm: util.Map[String, Object] = utils.parseConfig("kudu-base.yml")
  val kuduMaster: String = utils.transArrayToString(kuduBaseParm, "kuduMaster")
  val kuduTableName: String = utils.transArrayToString(kuduBaseParm, "kuduTableName")
  /* 配置文件路径 */
  val kuduColumnConf = "kudu-column-conf.yml"

  /* 解析yaml配置文件 */
  val kuduColumnParm: util.Map[String, Object] = utils.parseConfig(kuduColumnConf)
  /* kudu表所有列名 */
  val kuduAllCols: Seq[String] = utils.parseConfigArr(kuduColumnParm, "kuduColumns")
  /* 聚合列名 */
  val kuduAggCols: Array[String] = utils.transArrayToString(kuduColumnParm, "agg-cols").split(",")

  /**
   * 使用默认kuduMaster读取kudu，不查主键
   */
  def readKudu(spark: SparkSession, begin_hour: String, end_hour: String, colsArrayList: util.ArrayList[String]): DataFrame = {
    val withPrimaryKey = false
    QueryKudu.readKudu(spark, begin_hour, end_hour, colsArrayList, QueryKudu.kuduMaster, withPrimaryKey)
  }

  /**
   * 使用指定kuduMaster读取kudu，不查主键
   */
  def readKudu(spark: SparkSession, begin_hour: String, end_hour: String, colsArrayList: util.ArrayList[String], kuduMaster: String): DataFrame = {
    val withPrimaryKey = false
    QueryKudu.readKudu(spark, begin_hour, end_hour, colsArrayList, kuduMaster, withPrimaryKey)
  }

  /**
   * 按时间范围读取kudu中用户请求的列
   *
   * @param spark          SparkSession
   * @param begin_hour     开始小时，格式yyyyMMddHH
   * @param end_hour       结束小时，格式yyyyMMddHH
   * @param inputArrayList 用户请求列
   * @param kuduMaster     kudu master地址
   * @param withPrimaryKey 是否同查主键
   * @return 查询结果
   */
  def readKudu(spark: SparkSession, begin_hour: String, end_hour: String, inputArrayList: util.ArrayList[String], kuduMaster: String, withPrimaryKey: Boolean): DataFrame = {
    // "date>='20230816' and date<='20230816' and day_hour>='2023081700' and day_hour<='2023081711'"
    val begin_date = begin_hour.substring(0, 8)
    val end_date = end_hour.substring(0, 8)

    val kuduHandle = new KuduHandle(spark, kuduMaster)
    kuduHandle.readTable(kuduTableName).createOrReplaceTempView("kudu")

    val inputCols: Array[String] = inputArrayList.asScala.toArray
    val (splitAggCols, queryKuduColsStr) = getQueryKuduColsStr(inputCols, withPrimaryKey)

    var queryKuduDF = spark.sql(
      s"""
         |
         |select $queryKuduColsStr
         |from kudu
         |where date>='$begin_date' and date<='$end_date'and day_hour>='$begin_hour' and day_hour<='$end_hour'
         |
         |""".stripMargin)

    if (!splitAggCols.isEmpty) {
      // 拆分聚合列
      for (aggCol <- splitAggCols) {
        val subAggCols: Seq[String] = utils.parseConfigArr(kuduColumnParm, aggCol)
        queryKuduDF = utils.expandColumn(spark, queryKuduDF, aggCol, subAggCols, "\u0002")
      }
    }

    queryKuduDF.createOrReplaceTempView("queryKuduDF")
    val aliasCol = generateAliasCol(inputCols, withPrimaryKey)
    spark.sql(s"select $aliasCol from queryKuduDF")
  }

  /**
   * 如果用户的请求列中存在聚合列的子列，就先把聚合列查出来，再拆分开
   *
   * @param inputCols       用户请求列
   * @param withPrimaryKey  是否需要同查主键
   * @return 需要拆分的聚合列，以及查询kudu的列
   */
  def getQueryKuduColsStr(inputCols: Array[String], withPrimaryKey: Boolean): (Array[String], String) = {
    var splitAggCols = scala.collection.mutable.ArrayBuffer[String]()
    var queryKuduCols = scala.collection.mutable.ArrayBuffer[String]()
    /* 用户所请求列名中'@'前面的部分 */
    val inputPreCols = inputCols.map(col => col.trim.split("@")(0))

    /* 找出子列被用户请求的聚合列 */
    for (aggCol <- kuduAggCols) {
      val subAggCols: Array[String] = utils.transArrayToString(kuduColumnParm, aggCol).split(",")
      var containsAggCol = false
      for (inputCol <- inputPreCols) {
        if (subAggCols.contains(inputCol)) {
          containsAggCol = true
        }
      }
      // 用户请求列中的列"包含"了聚合列的子列
      if (containsAggCol) {
        splitAggCols += aggCol
      }
    }
    /* 只保留在kuduAllCols中存在的用户请求列 */
    for (inputcol <- inputPreCols) {
      if (kuduAllCols.contains(inputcol)) {
        queryKuduCols += inputcol
      }
    }
    if (splitAggCols.nonEmpty) {
      queryKuduCols ++= splitAggCols
    }

    // 需要时加上主键
    if (withPrimaryKey) {
      queryKuduCols ++= PRIMARYKEY
    }

    (splitAggCols.toArray, queryKuduCols.toSet.mkString(","))
  }

  def generateAliasCol(cols: Array[String], withPrimaryKey: Boolean): String = {
    var aliasCol: scala.collection.mutable.Buffer[String] = cols.toBuffer
    if (withPrimaryKey) {
      for (key <- PRIMARYKEY) {
        if (!aliasCol.contains(key)) {
          aliasCol += key
        }
      }
    }
    // col@alias => col as alias
    aliasCol.map(col => {
      col.trim.replace("@", " as ")
    }).mkString(",")
  }

  def main(args: Array[String]): Unit = {
  }

}
