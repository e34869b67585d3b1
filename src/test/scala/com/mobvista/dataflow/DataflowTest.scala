/*
 * Checks two Dataflow entry points: the shared Spark session carries the SDK's Kryo, speculation
 * and output-spec settings plus the Hive catalog, and option parsing either prints every given
 * value or names the missing parameter together with the usage text.
 */
package com.mobvista.dataflow

import java.io.{ByteArrayOutputStream, PrintStream}

import org.apache.spark.SparkConf
import org.junit.Assert._
import org.junit.Test

class DataflowTest {

  @Test def sessionCarriesTheSdkSettingsWithOrWithoutACallersConf(): Unit = {
    val ss = Dataflow.initSparkSession("local[2]")
    val conf = new SparkConf().set("spark.app.name", "caller")
    assertSame(ss, Dataflow.initSparkSession(conf, "local[2]"))
    for (c <- Seq(ss.sparkContext.getConf, conf)) {
      assertEquals("false", c.get("spark.kryo.referenceTracking"))
      assertEquals("org.apache.spark.serializer.KryoSerializer", c.get("spark.serializer"))
      assertEquals("false", c.get("spark.speculation"))
      assertEquals("false", c.get("spark.hadoop.validateOutputSpecs"))
    }
    assertEquals("caller", conf.get("spark.app.name"))
    assertEquals("hive", ss.conf.get("spark.sql.catalogImplementation"))
  }

  private def printed(body: => Unit): String = {
    val buf = new ByteArrayOutputStream
    val out = System.out
    System.setOut(new PrintStream(buf, true))
    // System.out is swapped before Console.withOut reads it, so output sent through either Java or
    // Scala printing lands in the buffer, and the finally restores the real stream even when body
    // throws.
    try Console.withOut(System.out)(body) finally System.setOut(out)
    buf.toString
  }

  @Test def optionsArePrintedOrTheMissingOneIsNamedWithTheUsage(): Unit = {
    val names = Array("date", "hour")
    val given = printed {
      assertEquals("01", Dataflow.initOption(Array("-date", "20190601", "-hour", "01"), names).getOptionValue("hour"))
    }
    assertTrue(given, given.contains("* date = 20190601") && given.contains("* hour = 01"))
    val missing = printed {
      assertNull(Dataflow.initOption(Array("-date", "20190601"), names).getOptionValue("hour"))
    }
    assertTrue(missing, missing.contains("Please set paramter hour") && missing.contains("usage: ParseOption"))
    // Once a parameter is missing, none of the given values is echoed.
    assertFalse(missing, missing.contains("* date"))
  }
}
