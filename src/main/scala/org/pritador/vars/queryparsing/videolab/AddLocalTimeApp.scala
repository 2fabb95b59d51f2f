/*
 * Reads a VARS query text file, turns each RecordedDate into a date-time in a chosen time zone,
 * and prints the file to stdout with a LOCAL_RECORDEDDATE column appended. main parses options
 * with docopt, resolves the zone through parseZone, then calls apply, and prints the header lines,
 * a timestamped note, the column names and each row in that order.
 */
package org.pritador.vars.queryparsing.videolab

import java.io.File

import org.docopt.Docopt
import org.pritador.vars.queryparsing.Functions.{VERSION, parseDate}
import org.pritador.vars.queryparsing.{DataFrame, TextParser}

import scala.collection.JavaConverters._
import scala.util.Try

object AddLocalTimeApp {

  /**
   * Dates that parseDate cannot read become empty strings, so the result keeps one entry per value
   * in the column.
   */
  def apply(frame: DataFrame, timezone: java.time.ZoneId): Seq[String] =
    frame.column("RecordedDate")
      .map(s => parseDate(s)
        .map(instant => instant.atZone(timezone))
        .map(zdt => zdt.toString)
        .getOrElse(""))

  /**
   * java.util.TimeZone.getTimeZone returns GMT for an unrecognised ID rather than throwing; with
   * no option given, the system default zone is used.
   */
  def parseZone(tz: Option[String]): java.time.ZoneId = tz
    .map(java.util.TimeZone.getTimeZone)
    .map(_.toZoneId)
    .getOrElse(java.time.ZoneId.systemDefault())

  def main(args: Array[String]): Unit = {

    val prog = this.getClass.getName
    val doc =
      s"""
      |Parses the recordeDate and converts it to a different timezone
      |
      |Usage: $prog <queryfile> [options]
      |
      |Arguments:
      |  <queryfile> The VARS query text file
      |
      |Options:
      |  -t TIME_ZONE, --timezone TIME_ZONE The timezone to use. Default [${java.time.ZoneId.systemDefault()}]
      |  -h, --help
      |  -v, --version
      """.stripMargin.trim

    val opts = new Docopt(doc)
      .withVersion(VERSION)
      .parse(args: _*).asScala

    val file = opts("<queryfile>").toString
    // Try turns a missing option, or a null value whose toString throws, into None.
    val timezoneName = Try(opts("--timezone").toString).toOption
    val timezone = parseZone(timezoneName)

    val source = new File(file)
    val frame = new TextParser(source)
    val localTimes = apply(frame, timezone)
    println(frame.header.mkString("\n"))
    println(s"# ${java.time.Instant.now} - Added LOCAL_RECORDEDDATE column using timezone of $timezone")
    println(frame.columns.mkString("\t") + "\t" + "LOCAL_RECORDEDDATE")
    // The local time for row r is taken from the same index r of the column.
    for (r <- frame.rows.indices) {
      println(frame.values(r).mkString("\t") + "\t" + localTimes(r))
    }

  }

}
