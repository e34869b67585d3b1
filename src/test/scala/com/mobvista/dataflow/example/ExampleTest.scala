/*
 * Runs Example twice to show that a second run succeeds over existing output, then requires the
 * gzip files under outputTxt to hold exactly the three tab-separated rows.
 */
package com.mobvista.dataflow.example

import com.mobvista.dataflow.Dataflow
import org.junit.Assert._
import org.junit.Test

class ExampleTest {

  @Test def exampleWritesTheInputAsTabSeparatedGzipTextAndRunsAgain(): Unit = {
    Example.main(Array())
    Example.main(Array())
    val path = "src/main/scala/com/mobvista/dataflow/example/outputTxt"
    val lines = Dataflow.initSparkSession("local[2]").sparkContext.textFile(path + "/*.gz").collect()
    assertEquals(Set("tom\t23", "jerry\t31", "spike\t45"), lines.toSet)
  }
}
