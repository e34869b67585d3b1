/*
 * Serves as the entry point for jobs built on this library. Each call to input, handle, output and
 * utils returns a fresh helper, and initSparkSession builds a Hive-enabled session that uses Kryo
 * serialization and logs only warnings. initOption turns the command-line arguments into a
 * CommandLine through ParseOption. Implementations of the trait hand back their result through
 * returnFinalDataFrame, and BucketParm bundles the arguments of a bucketed table write.
 */
package com.mobvista.dataflow

import org.apache.log4j.{Level, Logger}
import org.apache.commons.cli.CommandLine
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, SparkSession}

import com.mobvista.dataflow.apis.{Handle, Input, Output, ParseOption, Utils}

trait Dataflow extends Serializable{
  def returnFinalDataFrame(): DataFrame
}

object Dataflow extends Serializable {

  /**
   * These are defs, not vals, so every access builds a new stateless helper instead of sharing
   * one.
   */
  def input: Input = new Input

  def handle: Handle = new Handle

  def output: Output = new Output

  def utils: Utils = new Utils

  /**
   * Each call builds a fresh SparkConf, so no caller settings carry over. Without a master
   * argument the session targets "yarn".
   */
  def initSparkSession(master: String = "yarn"):SparkSession={
    initSparkSession(new SparkConf(), master)
  }

  /**
   * Changes the caller's SparkConf in place, so any of these keys the caller set are overwritten.
   */
  def initSparkSession(sparkConf: SparkConf, master: String): SparkSession ={
    sparkConf.setMaster(master)
    sparkConf.set("spark.speculation","false")
    sparkConf.set("spark.kryo.referenceTracking","false")
    sparkConf.set("spark.serializer","org.apache.spark.serializer.KryoSerializer")
    sparkConf.set("spark.hadoop.validateOutputSpecs","false")
    sparkConf.set("spark.speculation","false")
    sparkConf.set("spark.kryoserializer.buffer.max","256m")
    sparkConf.set("spark.kryoserializer.buffer","64m")

    // getOrCreate returns an already active session if there is one, and static settings then do
    // not apply.
    val ss = SparkSession.builder().config(sparkConf).enableHiveSupport().getOrCreate()

    // Quiets both Spark's own logging and the log4j root logger, so only warnings and errors show.
    ss.sparkContext.setLogLevel("WARN")
    Logger.getRootLogger.setLevel(Level.WARN)

    ss
  }

  //input the args and argsName array, return the option
  def initOption(args: Array[String], argsName: Array[String]): CommandLine = {
    new ParseOption().getOptions(args, argsName)
  }

  case class BucketParm(df: DataFrame,
                        tableName: String,
                        savePath: String,
                        coalesceNum: Int,
                        bucketNum: Int,
                        bucketColum: String,
                        saveMode: String,
                        partitionByColum: Seq[String]
                       )
}
