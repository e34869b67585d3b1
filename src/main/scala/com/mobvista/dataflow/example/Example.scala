/*
 * Loads a two-column name and age text file into a DataFrame, then a local Spark run prints it and
 * writes it out tab-separated.
 */
package com.mobvista.dataflow.example

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession}

class Example(ss: SparkSession) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {
    val inputPath = "src/main/scala/com/mobvista/dataflow/example/inputTxt"
    val column = Array("name", "age")
    // Space is the input field separator.
    val df = Dataflow.input.txt(ss, inputPath, column, " ")
    df
  }
}

object Example extends Serializable {

  def main(args: Array[String]): Unit = {
    val ss = Dataflow.initSparkSession("local")
    val outputPath = "src/main/scala/com/mobvista/dataflow/example/outputTxt"
    val df = new Example(ss).returnFinalDataFrame()
    df.show()
    // The same DataFrame is both shown and saved.
    Dataflow.output.saveDFAsTxtGz(df, outputPath, "\t")
  }

}
