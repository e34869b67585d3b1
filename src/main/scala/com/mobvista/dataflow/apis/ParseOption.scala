/*
 * Parses command-line arguments with Apache Commons CLI, turning each expected name into a
 * value-taking option marked "[must]". getOptions builds the options, parses, checks the marked
 * ones and then prints either the values or usage. The CommandLine is returned even when a value
 * is missing, so the gap shows only in printed output.
 */
package com.mobvista.dataflow.apis

import org.apache.commons.cli.{BasicParser, CommandLine,  HelpFormatter, Options,Option}
import org.apache.commons.lang.StringUtils
import collection.JavaConverters._

class ParseOption {
  def getOptions(args: Array[String], argsName: Array[String]): CommandLine = {
    val options = buildOptions(argsName)
    val commParser = new BasicParser()
    val commandLine = commParser.parse(options, args)

    val isPass = checkMustOption(options, commandLine)

    if (isPass) {
      printOptions(options, commandLine)
    } else {
      printUsage(options)
    }
    commandLine
  }

  def checkMustOption(options: Options, commands: CommandLine): Boolean = {
    // Returns false at the first marked option with an empty or absent value, so only that name is
    // reported.
    for (option: Option <- options.getOptions.asScala) {
      val desc: String = option.getDescription
      if (desc.contains("[must]")) {
        val value: String = commands.getOptionValue(option.getOpt)
        if (StringUtils.isEmpty(value)) {
          println("Please set paramter " + option.getOpt)
          return false
        }
      }
    }
    true
  }

  def buildOptions(argsName: Array[String]): Options = {
    val options: Options = new Options

    for (arg: String <- argsName) {
      // The "[must]" text in the description is the marker checkMustOption searches for.
      options.addOption(arg, true, s"[must] --> ${arg} ")

    }
    options
  }

  def printOptions(options: Options, commandLine: CommandLine): Unit = {
    val collect: java.util.Collection[Option] = options.getOptions
    println("****************************************")
    for (option: Option <- collect.asScala) {
      val opt: String = option.getOpt
      val value: String = commandLine.getOptionValue(opt)
      println(s"* ${opt} = ${value}")
    }
    println("****************************************")
  }

  def printUsage(options: Options): Unit = {
    val help: HelpFormatter = new HelpFormatter

    help.printHelp(this.getClass.getSimpleName, options)
  }
}
