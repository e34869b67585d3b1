package com.mobvista.dataflow.apis

import java.io.ByteArrayOutputStream

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.types.StringType
import org.junit.Assert._
import org.junit.Test

class UtilsTest {
  private val utils = Dataflow.utils

  @Test def dayAndDayHourArithmeticCrossesMonthEnds(): Unit = {
    assertEquals("20190228", utils.getDayBefore("20190301", 1))
    assertEquals("2019022823", utils.getDayhourBefore("2019030100", 1))
  }

  @Test def yamlConfigReadsAsMapListAndJoinedString(): Unit = {
    val conf = utils.parseConfig("kudu-base.yml")
    assertEquals(Seq("date"), utils.parseConfigArr(conf, "rangeKeyColumn"))
    assertEquals("day_hour,ctr_label,cvr_label,extra5,unit_id,campaign_id", utils.transArrayToString(conf, "hashKeyColumns"))
    assertEquals("127.0.0.1:7051", utils.transArrayToString(conf, "kuduMaster"))
  }

  @Test def hexParsesAndTheProgramPrintsIt(): Unit = {
    assertEquals(255L, utils.parseHex2Long("ff"))
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Utils.main(Array()))
    assertEquals("1552031514", out.toString.trim)
  }

  @Test def columnHelpersSelectResplitAndExpand(): Unit = {
    val ss = Dataflow.initSparkSession("local[2]")
    import ss.implicits._
    assertTrue(utils.getStructType(Seq("a", "b")).fields.forall(f => f.dataType == StringType && f.nullable))
    val df = Seq(("1", "2", "x\u0002y")).toDF("a", "b", "agg")
    assertEquals(Seq("b", "a"), utils.selectArr(df, Seq("b", "a")).columns.toSeq)
    val formatted = utils.formatColumn(ss, df, Seq("a", "b"), Seq("first", "second"), ",")
    assertEquals(Seq(("1", "2")), formatted.as[(String, String)].collect().toSeq)
    val expanded = utils.expandColumn(ss, df, "agg", Seq("p", "q"), "\u0002")
    assertEquals(Seq(("x", "y")), expanded.select("p", "q").as[(String, String)].collect().toSeq)
  }

  @Test def udtfSplitsTheAggColumnIntoTheNamedColumns(): Unit = {
    val ss = Dataflow.initSparkSession("local[2]")
    import ss.implicits._
    ss.sql("CREATE TEMPORARY FUNCTION split_agg AS 'com.mobvista.dataflow.apis.kuduUtils.exampleAggColumnUDTF'")
    Seq(Seq("w1", "h2", "en", "US", "games").mkString("\u0002")).toDF("aggCols").createOrReplaceTempView("agg")
    val df = ss.sql("SELECT split_agg(aggCols) FROM agg")
    assertEquals(Seq("week_new", "hour_new", "language", "country_code", "appid_category"), df.columns.toSeq)
    assertEquals(Seq("w1", "h2", "en", "US", "games"), df.head().toSeq)
    val e = assertThrows(classOf[AnalysisException], () => ss.sql("SELECT split_agg(aggCols, aggCols) FROM agg"))
    assertTrue(e.getMessage, e.getMessage.contains("takes only one argument"))
  }
}
