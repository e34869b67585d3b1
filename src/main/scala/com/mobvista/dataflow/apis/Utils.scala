/*
 * Shifts yyyyMMdd or yyyyMMddHH stamps back by days or hours, loads a YAML classpath resource into
 * a map and reads list values from it, and reshapes DataFrames into string columns. formatColumn
 * relies on selectArr to pick the columns and on getStructType for its all-string schema.
 */
package com.mobvista.dataflow.apis

import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.{col, split}
import org.apache.spark.sql.types._
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConversions._

class Utils {
  def getDayBefore(day:String,interval:Int): String = {
    val dateFormat = new SimpleDateFormat("yyyyMMdd")
    var dnow = new Date()
    // An empty string falls back to the current time, and a negative interval moves the result
    // forward.
    if(day != ""){
      dnow = dateFormat.parse(day)
    }
    val cal = Calendar.getInstance()
    cal.setTime(dnow)
    cal.add(Calendar.DATE,-interval)
    dateFormat.format(cal.getTime())
  }

  def getDayhourBefore(dayHour:String,interval:Int): String = {
    val dateFormat = new SimpleDateFormat("yyyyMMddHH")
    var dnow = new Date()
    if(dayHour != ""){
      dnow = dateFormat.parse(dayHour)
    }
    val cal = Calendar.getInstance()
    cal.setTime(dnow)
    // Calendar carries across day boundaries, so subtracting 3 hours from hour 01 gives hour 22 of
    // the previous day.
    cal.add(Calendar.HOUR_OF_DAY,-interval)
    dateFormat.format(cal.getTime())
  }

  def getStructType(arr:Seq[String]):StructType= {
    // Every column is a nullable string, whatever the source data holds.
    StructType(arr.map(col => StructField(col, StringType, true)))
  }

  def parseConfig(filePath:String):java.util.Map[String,Object]={
    val stream = this.getClass.getClassLoader.getResourceAsStream(filePath)
    val yaml = new Yaml()
    // The finally block closes the stream even when loading or the cast throws.
    try yaml.load(stream).asInstanceOf[java.util.Map[String,Object]] finally stream.close()
  }

  def parseConfigArr(parm:java.util.Map[String,Object],arrName:String):Seq[String]={
    // The value must be a YAML list, or the cast throws.
    parm(arrName).asInstanceOf[java.util.ArrayList[String]].toSeq
  }

  def selectArr(dataFrame: DataFrame,columnArr:Seq[String]):DataFrame = {
    val arr = columnArr.map{colName =>
      col(colName)
    }
    dataFrame.select(arr:_*)
  }

  def formatColumn(ss:SparkSession, df:DataFrame, oldColumn:Seq[String], newColumn:Seq[String],sep:String):DataFrame = {
    val tempRDD = selectArr(df,oldColumn).rdd.map{ r =>
      // The fields are joined with commas, and split treats sep as a regex. Each row must yield
      // exactly as many pieces as newColumn has names.
      Row.fromSeq(r.mkString(",").split(sep).toSeq)
    }
    val  schemaStruct = getStructType(newColumn)
    ss.sqlContext.createDataFrame(tempRDD,schemaStruct)
  }

  // splits the column into an array, then adds one column per name holding the element at its index
  def expandColumn(ss:SparkSession,df:DataFrame,singleColName:String,expandColArr:Seq[String],sep:String):DataFrame = {
    // The column is replaced under the same name, so getItem indexes the split array; indices past
    // its end yield null.
    var newDF = df.withColumn(singleColName,split(col(singleColName),sep))
    expandColArr.zipWithIndex.foreach{x =>
      newDF = newDF.withColumn(x._1,col(singleColName).getItem(x._2))
    }
    newDF
  }

  def parseHex2Long(hex:String):Long = {
    // A "0x" prefix is rejected, so "ff" gives 255, and values beyond a signed long throw.
    java.lang.Long.parseLong(hex, 16)
  }

  def transArrayToString(parm:java.util.Map[String,Object],arrName:String):String={
    var arr = parm(arrName).asInstanceOf[java.util.ArrayList[Object]].toArray()
    // An empty list fails at index 0; elements are joined with commas, so [a, 1, b] gives "a,1,b".
    var str:AnyRef = arr(0)
    for(i <- 1 until arr.size){
      str = (str + ",") + arr(i)
    }
    str.toString
  }
}

object Utils {
  def main(args: Array[String]): Unit = {
    var utilsObj = new Utils
    println(utilsObj.parseHex2Long("5c821f1a"))
  }
}
