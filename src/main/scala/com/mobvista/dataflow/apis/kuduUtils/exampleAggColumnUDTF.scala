package com.mobvista.dataflow.apis.kuduUtils

import java.util

import com.mobvista.dataflow.apis.Utils
import org.apache.hadoop.hive.ql.exec.{UDFArgumentException, UDFArgumentLengthException}
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory, StructObjectInspector}

class exampleAggColumnUDTF extends GenericUDTF {

  override def initialize(args: Array[ObjectInspector]): StructObjectInspector = {

    if (args.length != 1) {
      throw new UDFArgumentLengthException("UserDefinedUDTF takes only one argument")
    }
    if (args(0).getCategory != ObjectInspector.Category.PRIMITIVE) {
      throw new UDFArgumentException("UserDefinedUDTF takes string as a parameter")
    }

    //列名,通过解析yml文件获取
    val utils = new Utils()
    val parm = utils.parseConfig("kudu-read-agg-columns-parse.yml")
    val exampleAggColumn = utils.transArrayToString(parm, "exampleAggColumn")
    val colsList: Array[String] = exampleAggColumn.split(",")

    val fieldNames = new util.ArrayList[String]
    val fieldOIs = new util.ArrayList[ObjectInspector]

    for (column <- colsList) {
      // 这里定义的是输出列的别名
      fieldNames.add(column)
      //这里定义的是输出列字段类型
      fieldOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector)
    }
    ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldOIs)
  }

  override def process(args: Array[AnyRef]): Unit = {
    val strLst = args(0).toString.split("\u0002")
    var i = 0
    val tmp = new Array[String](strLst.length)
    for (str <- strLst) {
      tmp(i) = str
      i = i + 1
    }
    //这里返回的数组对象即为一条record,即一行
    forward(tmp)
  }

  override def close(): Unit = {
  }
}
