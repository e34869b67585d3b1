/*
 * Builds the Hive source table with the AlgoDataDaily stub, runs KuduExample for hour 2019060101
 * with s3 paths mapped onto a local folder, then reads that hour back from Kudu and expects both
 * stub rows with their expanded fields.
 */
package com.mobvista.dataflow.example.kuduHandleExample

import java.io.File

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import stubs.AlgoDataDaily

/* Needs the local Kudu of stubs/kudu-local.sh; S3 is a local folder, as in the README's run */
class KuduExampleTest {

  @Test def exampleUpsertsTheHiveHourIntoKudu(): Unit = {
    // Any earlier session is stopped, so the builder below creates a new one that picks up the
    // system properties instead of reusing a session that lacks them.
    SparkSession.getDefaultSession.foreach(_.stop())
    val settings = Map("spark.master" -> "local[2]",
      "spark.hadoop.fs.s3.impl" -> "org.apache.hadoop.fs.viewfs.ViewFileSystemOverloadScheme",
      "spark.hadoop.fs.viewfs.mounttable.sample-bucket.linkFallback" -> new File("target/s3/sample-bucket").toURI.toString)
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    try {
      AlgoDataDaily.create(SparkSession.builder().enableHiveSupport().getOrCreate())
      KuduExample.main(Array("2019060101"))
    } finally settings.keys.foreach(System.clearProperty)
    val ss = Dataflow.initSparkSession("local[2]")
    import ss.implicits._
    val df = Dataflow.input.kudu(ss, "2019060101", "2019060101", Seq("unit_id", "campaign_id", "week_new", "language", "appid_category"))
    assertEquals(Set(("u1", "camp1", "w1", "en", "games"), ("u2", "camp2", "w2", "de", "tools")),
      df.as[(String, String, String, String, String)].collect().toSet)
  }
}
