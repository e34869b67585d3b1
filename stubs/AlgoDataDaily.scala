// Stand-in for the upstream Hive table demo_test.algo_data_daily that KuduExample only reads:
// creates it in the local metastore with a few rows for dt 2019060101.
package stubs

import org.apache.spark.sql.SparkSession

object AlgoDataDaily {

  def create(spark: SparkSession): Unit = {
    import spark.implicits._
    spark.sql("CREATE DATABASE IF NOT EXISTS demo_test")
    Seq(("c1", "v1", "e1", "u1", "camp1", "w1", "h01", "en", "US", "games", "2019060101"),
      ("c2", "v2", "e2", "u2", "camp2", "w2", "h01", "de", "DE", "tools", "2019060101"))
      .toDF("ctr_label", "cvr_label", "extra5", "unit_id", "campaign_id",
        "week_new", "hour_new", "language", "country_code", "appid_category", "dt")
      .write.mode("overwrite").partitionBy("dt").format("orc").saveAsTable("demo_test.algo_data_daily")
  }

  def main(args: Array[String]): Unit = create(SparkSession.builder().enableHiveSupport().getOrCreate())
}
