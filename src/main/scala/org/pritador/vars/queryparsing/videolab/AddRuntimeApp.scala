/*
 * Computes, for each row of a VARS query file, the minutes between its tape or alternate timecode
 * and a start timecode given by the user, and prints the rows with a RUNTIME_MINUTES column
 * appended. main checks the start timecode, sorts the frame by tape timecode, and passes that
 * sorted frame to apply, so each result index matches the row printed at that index. It then
 * prints the header, a note listing the settings and any warnings, the column names and the rows,
 * with an option to skip rows whose runtime is negative.
 */
package org.pritador.vars.queryparsing.videolab

import java.io.File

import org.docopt.Docopt
import org.pritador.vars.queryparsing.Functions.{VERSION, sortByColumn}
import org.pritador.vars.queryparsing.{DataFrame, TextParser}
import org.pritador.vcr4j.time.Timecode

import scala.collection.JavaConverters._
import scala.util.Try

object AddRuntimeApp {

  /**
   * Returns elapsed minutes relative to the start. For example, a start of 01:00:00:00 gives
   * startMinutes 60, and a row at 01:30:00:00 gives 90 - 60 = 30.0.
   */
  def apply(frame: DataFrame, timecode: Timecode, useAlternateTimecode: Boolean = false): Seq[Double] = {
    val badTimecode = new Timecode("--:--:--:--")
    val startMinutes = timecode.getSeconds / 60D
    // Each row is parsed with the start timecode's frame rate, so both sides convert to seconds
    // the same way. A parse failure maps to the placeholder instead of throwing.
    def toTimecode(s: String): Timecode = Try(new Timecode(s, timecode.getFrameRate)).getOrElse(badTimecode)
    // Incomplete timecodes yield -999. Because that value is negative, --drop also removes those
    // rows.
    def calcElapsedMinutes(tc: Timecode): Double = if (tc.isComplete) tc.getSeconds / 60D - startMinutes else -999D
    val columnName = if (useAlternateTimecode) "ALTERNATETIMECODE" else "TAPETIMECODE"
    frame.column(columnName)
      .map(toTimecode)
      .map(calcElapsedMinutes)
  }

  def main(args: Array[String]): Unit = {

    val prog = this.getClass.getName
    val doc =
      s"""
      |Parses  the tape timecode and converts it to elapsed time based on a starting timecode
      |that you provide.
      |
      |Usage: $prog <queryfile> <starttimecode> [options]
      |
      |Arguments:
      |  <queryfile> The VARS query text file
      |  <starttimecode> The starting timecode of a file as HH:MM:SS:FF
      |
      |Options:
      |  -a, --alternate  Use AlternateTimecode column instead of TapeTimecode
      |  -d, --drop  Drop rows that have negative runtimes (e.g. when working with subclips of tapes)
      |  -f FRAME_RATE, --framerate FRAME_RATE  The framerate to use for runtime calculation. [default: 29.97]
      |  -h, --help
      |  -v, --version
      """.stripMargin.trim

    val opts = new Docopt(doc)
      .withVersion(VERSION)
      .parse(args: _*).asScala

    val file = opts("<queryfile>").toString
    val start = opts("<starttimecode>").toString
    val framerate = opts("--framerate").toString.toDouble
    val dropNegative = opts("--drop").asInstanceOf[Boolean]
    val useAlternateTimecode = opts("--alternate").asInstanceOf[Boolean]


    // Parse timecode. Make sure it's valid
    val timecode = new Timecode(start, framerate)
    // An invalid start makes require throw IllegalArgumentException before anything is printed.
    require(timecode.isComplete, s"$timecode is not a valid timecode;" +
      s"the format should be hh:mm:ss:ff and the framerate ($framerate) should be > 0")

    val source = new File(file)
    // Sorting always uses the tape timecode column, even when --alternate selects
    // ALTERNATETIMECODE for the runtime.
    val frame = sortByColumn(new TextParser(source), "TapeTimeCode")
    val elapsedTimes = apply(frame, timecode, useAlternateTimecode)

    // The single start offset only fits one video archive, so more than one distinct name adds a
    // warning to the note.
    val names = frame.column("VIDEOARCHIVENAME").distinct
    val warning = if (names.length == 1) ""
    else s" WARNING: ${names.length} video-archives were found in this dataset; runtime calculations will only be correct for one of them."

    val dropMsg = if (dropNegative) " Rows with negative runtimes have been dropped." else ""
    val altMsg = if (useAlternateTimecode) " Using AlternateTimecode column instead of tapetimecode." else ""

    println(frame.header.mkString("\n"))
    println(s"# ${java.time.Instant.now} - RUNTIME_MINUTES column was added " +
      s"using start timecode of $timecode with framerate of $framerate. Rows " +
      s"sorted by tapetimecode.$altMsg$dropMsg$warning")

    println(frame.columns.mkString("\t") + "\t" + "RUNTIME_MINUTES")
    for (r <- frame.rows.indices) {
      // Without --drop every row is printed; with it, rows whose runtime is below zero, including
      // the -999 rows, are skipped.
      if (!dropNegative || !(elapsedTimes(r) < 0)) {
        println(frame.values(r).mkString("\t") + "\t" + elapsedTimes(r))
      }
    }

  }

}
