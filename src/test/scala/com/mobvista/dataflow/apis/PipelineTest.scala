/*
 * Runs the Dataflow input, output and handle helpers end to end on a local session: tab-separated
 * text, ORC and gzip text round trips, saves into Hive partitions, bucket tables, random
 * reshuffling and two join helpers. Every write goes to a directory under target/test-out that dir
 * empties first, so reruns start from nothing. Results are compared as sets, because partitioned
 * writes and reads do not keep row order.
 */
package com.mobvista.dataflow.apis

import java.io.File
import java.nio.file.Files

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.Dataflow.BucketParm
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

class PipelineTest {
  private val ss = Dataflow.initSparkSession("local[2]")
  import ss.implicits._

  /**
   * Deletes any earlier output but does not create the directory; the writers create it.
   */
  private def dir(name: String): String = {
    val f = new File("target/test-out", name)
    FileUtils.deleteDirectory(f)
    f.getAbsolutePath
  }

  /**
   * Only part- files count, so the _SUCCESS marker and the hidden .crc files are left out.
   */
  private def files(path: String): Seq[String] = new File(path).list().filter(_.startsWith("part-")).toSeq

  private val people = Seq(("tom", "23"), ("jerry", "31")).toDF("name", "age")

  @Test def txtReadsTabSeparatedTrimmedColumns(): Unit = {
    val path = dir("txt-in")
    new File(path).mkdirs()
    // The spaces around the first tab check that values are trimmed after splitting on tabs.
    Files.write(new File(path, "a.txt").toPath, "tom \t 23\njerry\t31\n".getBytes)
    val df = Dataflow.input.txt(ss, path, Array("name", "age"))
    assertEquals(Seq("name", "age"), df.columns.toSeq)
    assertEquals(Set(("tom", "23"), ("jerry", "31")), df.as[(String, String)].collect().toSet)
  }

  @Test def orcIsWrittenCoalescedOverwrittenAndReadBack(): Unit = {
    val path = dir("orc")
    Dataflow.output.saveDFAsORC(people.repartition(3), path)
    // The second save overwrites the first, and coalescing to 1 leaves a single part file instead
    // of the three made by repartition(3).
    Dataflow.output.saveDFAsORC(people.repartition(3), path, 1)
    assertEquals(1, files(path).size)
    assertEquals(people.collect().toSet, Dataflow.input.orc(ss, path).collect().toSet)
  }

  @Test def textIsWrittenGzippedCoalescedOrPlain(): Unit = {
    val gz = dir("gz")
    Dataflow.output.saveDFAsTxtGz(people.repartition(3), gz, "\t", 1)
    // One partition written with gzip gives exactly one file, named part-00000.gz.
    assertEquals(Seq("part-00000.gz"), files(gz))
    val gzAll = dir("gz-all")
    Dataflow.output.saveDFAsTxtGz(people, gzAll, "|")
    assertTrue(files(gzAll).forall(_.endsWith(".gz")))
    val plain = dir("plain")
    Dataflow.output.saveDFAsTxt(people, plain, ",")
    assertTrue(files(plain).forall(!_.endsWith(".gz")))
    // textFile unzips .gz files on read, so all three folders must yield the same rows joined by
    // their own separator.
    for ((path, sep) <- Seq(gz -> "\t", gzAll -> "|", plain -> ","))
      assertEquals(Set("tom" + sep + "23", "jerry" + sep + "31"), ss.sparkContext.textFile(path).collect().toSet)
  }

  @Test def savedFilesBecomeHivePartitions(): Unit = {
    Dataflow.input.hive(ss, "CREATE TABLE IF NOT EXISTS people_orc (name STRING, age STRING) PARTITIONED BY (dt STRING) STORED AS ORC")
    Dataflow.input.hive(ss, "CREATE TABLE IF NOT EXISTS people_txt (name STRING, age STRING) PARTITIONED BY (dt STRING) " +
      "ROW FORMAT DELIMITED FIELDS TERMINATED BY '\\t' STORED AS TEXTFILE")
    // Both tables must exist before these saves; the partition is passed as the string
    // "dt='20190601'" and must come back as a dt column holding 20190601.
    Dataflow.output.saveDFAsOrcOnHive(ss, people, dir("people_orc"), "people_orc", "dt='20190601'")
    Dataflow.output.saveDFAsTextOnHive(ss, people, "\t", dir("people_txt"), "people_txt", "dt='20190601'")
    for (table <- Seq("people_orc", "people_txt"))
      assertEquals(Set(("tom", "23", "20190601"), ("jerry", "31", "20190601")),
        Dataflow.input.hive(ss, s"SELECT name, age, dt FROM $table WHERE dt = '20190601'").as[(String, String, String)].collect().toSet)
  }

  @Test def bucketTablesAreSavedFromArgumentsOrABucketParm(): Unit = {
    val df = Seq(("u1", "20190601"), ("u2", "20190601"), ("u3", "20190602")).toDF("uid", "dt")
    // The handle form takes the partition column as a string, the output form takes a BucketParm
    // with a Seq; both must bucket by uid, partition by dt and keep all three rows.
    Dataflow.handle.saveAsBucketTable(df, "bucket_args", dir("bucket_args"), 2, 2, "uid", "overwrite", "dt")
    Dataflow.output.saveAsBucketTable(BucketParm(df, "bucket_parm", dir("bucket_parm"), 2, 2, "uid", "overwrite", Seq("dt")))
    for (table <- Seq("bucket_args", "bucket_parm")) {
      val columns = ss.catalog.listColumns(table).collect()
      assertTrue(columns.exists(c => c.name == "uid" && c.isBucket))
      assertTrue(columns.exists(c => c.name == "dt" && c.isPartition))
      assertEquals(df.collect().toSet, ss.table(table).select("uid", "dt").collect().toSet)
    }
  }

  @Test def randShuffleSpreadsRowsOverEveryPartition(): Unit = {
    val df = ss.range(1000).toDF("id")
    val shuffled = Dataflow.handle.getRandShuffleDF(ss, df, 4)
    assertEquals(Seq("id"), shuffled.columns.toSeq)
    val sizes = shuffled.rdd.glom().map(_.length).collect()
    assertEquals(4, sizes.length)
    // 1000 rows over 4 partitions average 250 each; the 150 to 350 window allows for random skew
    // while still failing if any partition is nearly empty.
    assertTrue(sizes.mkString(","), sizes.forall(n => n > 150 && n < 350))
    assertEquals(1000, sizes.sum)
  }

  @Test def broadcastJoinShipsTheSmallTable(): Unit = {
    val small = Seq(("1", "a")).toDF("k", "v")
    val large = Seq(("1", "x"), ("2", "y")).toDF("lk", "w")
    val joined = Dataflow.handle.broadcastJoin(small, "k", large, "lk", "inner")
    assertEquals(Seq(("1", "a", "1", "x")), joined.as[(String, String, String, String)].collect().toSeq)
    // Checks the physical plan, not just the result, to prove the small side was broadcast.
    assertTrue(joined.queryExecution.executedPlan.toString.contains("BroadcastHashJoin"))
  }

  @Test def filterKeyJoinKeepsTheMediumRowsAndDoesNotMultiplyThem(): Unit = {
    val medium = Seq(("1", "a"), ("1", "b"), ("2", "c")).toDF("k", "v")
    val large = Seq(("1", "x"), ("3", "y")).toDF("lk", "w")
    val joined = Dataflow.handle.filterKeyJoin(medium, "k", large, "lk", "left")
    // Key 1 occurs twice in medium with one match in large, giving two rows; key 2 has no match
    // and keeps a null w under the left join; a count of 3 shows no row was duplicated.
    assertEquals(Set(("1", "a", "x"), ("1", "b", "x"), ("2", "c", null)),
      joined.select("k", "v", "w").as[(String, String, String)].collect().toSet)
    assertEquals(3, joined.count())
  }
}
