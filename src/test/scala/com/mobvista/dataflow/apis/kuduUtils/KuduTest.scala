package com.mobvista.dataflow.apis.kuduUtils

import com.mobvista.dataflow.Dataflow
import org.apache.kudu.Type
import org.apache.kudu.client.AlterTableOptions
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

/* Needs the local Kudu of stubs/kudu-local.sh */
class KuduTest {
  private val ss = Dataflow.initSparkSession("local[2]")
  import ss.implicits._

  private val keys = Seq("date", "day_hour", "ctr_label", "cvr_label", "extra5", "unit_id", "campaign_id")
  private val tableName = QueryKudu.kuduTableName
  private val kudu = new KuduHandle(ss)

  private def rows(date: String, dayHour: String, unit: String): DataFrame =
    Seq((date, dayHour, "c", "v", "e", unit, "camp")).toDF(keys: _*)

  private def stored(unit: String): DataFrame = kudu.readTable(tableName).where($"unit_id" === unit)

  @Test def kuduReadsExpandAggColumnsApplyAliasesAndAddKeys(): Unit = {
    Dataflow.output.saveDFToKudu(ss, rows("20190601", "2019060110", "u-read")
      .withColumn("aggCols", lit(Seq("w1", "h2", "en", "US", "games").mkString("\u0002"))))
    val df = Dataflow.input.kudu(ss, "2019060110", "2019060110", Seq("unit_id@uid", "language", "appid_category"))
    assertEquals(Seq("uid", "language", "appid_category"), df.columns.toSeq)
    assertEquals(Seq(("u-read", "en", "games")), df.as[(String, String, String)].collect().toSeq)
    val withKeys = Dataflow.input.kudu(ss, "2019060110", "2019060110", Seq("country_code"), QueryKudu.kuduMaster)
    assertEquals(("country_code" +: keys).toSet, withKeys.columns.toSet)
    assertEquals("US", withKeys.head().getAs[String]("country_code"))
  }

  @Test def addedColumnIsNullableStringAndTakesUpserts(): Unit = {
    val client = kudu.kuduContext.syncClient
    if (client.openTable(tableName).getSchema.hasColumn("note"))
      client.alterTable(tableName, new AlterTableOptions().dropColumn("note"))
    Dataflow.handle.addKuduColumns(ss, "note")
    val column = client.openTable(tableName).getSchema.getColumn("note")
    assertTrue(column.isNullable && column.getType == Type.STRING)
    Dataflow.output.saveDFToKudu(ss, rows("20190601", "2019060111", "u-note").withColumn("note", lit("n1")))
    assertEquals(Seq("n1"), stored("u-note").select("note").as[String].collect().toSeq)
  }

  @Test def hourlyInsertAddsTheMissingDayRangeAndDropRemovesIt(): Unit = {
    Try(Dataflow.handle.dropKuduRangePartition(ss, "20190710"))
    Dataflow.output.saveHourlyDataToKudu(ss, rows("20190710", "2019071000", "u-hourly"), "20190710")
    Dataflow.output.saveHourlyDataToKudu(ss, rows("20190710", "2019071001", "u-hourly"), "20190710")
    assertEquals(Set("2019071000", "2019071001"), stored("u-hourly").select("day_hour").as[String].collect().toSet)
    Dataflow.handle.dropKuduRangePartition(ss, "20190710")
    assertEquals(0, stored("u-hourly").count())
  }

  @Test def upsertReplacesRowsAndRefusesMissingKeysOrBaseColumns(): Unit = {
    for (agg <- Seq("a", "b"))
      Dataflow.output.saveDFToKudu(ss, rows("20190601", "2019060112", "u-upsert").withColumn("aggCols", lit(agg)))
    assertEquals(Seq("b"), stored("u-upsert").select("aggCols").as[String].collect().toSeq)
    val refused = rows("20190601", "2019060112", "u-refused")
    for (df <- Seq(refused.drop("campaign_id"), refused.withColumn("platform", lit("ios"))))
      assertThrows(classOf[IllegalArgumentException], () => Dataflow.output.saveDFToKudu(ss, df))
    assertEquals(0, stored("u-refused").count())
  }
}
