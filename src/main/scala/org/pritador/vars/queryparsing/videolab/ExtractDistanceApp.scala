package org.pritador.vars.queryparsing.videolab

import java.io.File
import java.time.Instant

import org.pritador.vars.queryparsing.Measurement.MEASUREMENT_LINKNAME
import org.pritador.vars.queryparsing.{DataFrame, Links, Measurement, TextParser}

import scala.util.control.NonFatal

/**
  * ExtractDistanceApp is a command-line app that will extract distance
  * measurements in pixels from the associations field.
  */
object ExtractDistanceApp {

    def main(args: Array[String]): Unit = {
        if (args.length != 1)
            println(
                """
        | This program calculates pixel distance from measurements.
        |
        | Usage:
        |   java -cp ../lib/*.jar org.pritador.vars.queryparsing.videolab.ExtractDistanceApp [queryfile]
        |
        | Inputs:
        |   queryfile = The path to the VARS query results to process
        |
        | Output:
        |   The output is dumpted to the console. It will be exactly the same as the original file except
        |   for the following:
        |     - A comment line is added to inform you that this program has been run on your data
        |     - Additional columns of 'dX (pixels)', 'dY (pixels)', 'Distance (pixels)',
        |       and Comments will be added
        | Example:
        |   extract-distances-app query.txt > query-with-measurements.txt
        |
      """.stripMargin)
        else {
            val source = new File(args(0))
            val textParser = new TextParser(source)
            val measurements = apply(textParser)
            // An input with no rows gives 0. Every row is padded to this widest measurement count
            // so all rows have the same number of columns.
            val n = measurements.map(ms => ms.size).maxOption.getOrElse(0)

            // Write out file
            println(textParser.header.mkString("\n"))
            println("# " + Instant.now() + " - Converted measurements to pixel distances")
            // print rather than println so the measurement headers continue on the same line as
            // the original columns.
            print(textParser.columns.mkString("\t"))
            val measColHeaders = (0 until n)
                .map(i => s"\tdX_pixels$i\tdY_pixels$i\tDistance_pixels$i\tComments$i")
            println(measColHeaders.mkString("\t"))

            for (r <- textParser.rows.indices) {
                print(textParser.values(r).mkString("\t"))
                val ms = measurements(r)
                val dx = ms.map(m => m.dx)
                val dy = ms.map(m => m.dy)
                val d = ms.map(m => m.distance)
                val cmt = ms.map(m => m.comment.getOrElse(""))
                val measCol = (0 until n)
                    .map(i => if (ms.size > i) s"\t${dx(i)}\t${dy(i)}\t${d(i)}\t${cmt(i)}" else "\t\t\t\t")
                println(measCol.mkString("\t"))

            }
        }
    }

    /**
      * Extracts measurements from a VARS query DataFrame
      * @param frame The dataframe to query
      * @return A Sequence of a Sequence of measurements. The outer sequence represents each row in the query. The
      *         inner sequences are the measurements contained within that row
      */
    def apply(frame: DataFrame): Seq[Seq[Measurement]] = {
        // Matched case-insensitively. A missing column gives -1.
        val associationColIdx = frame.columns.map(_.toUpperCase).indexOf("ASSOCIATIONS")
        frame.rows.indices
            .map(row => {
                // Some of the associations field will not parse properly if there was some mistake made while it
                // was being edited in VARS. When this occurs, we catch the error and return an empty sequence
                try {
                    val links = Links.from(frame(row, associationColIdx))
                    // Only links named MEASUREMENT_LINKNAME are measurements; other associations
                    // are dropped.
                    links.filter(_.name == MEASUREMENT_LINKNAME)
                        .map(link => Measurement.from(link))
                }
                catch {
                    // Any non-fatal failure, including one from Measurement.from, empties the
                    // whole row, so it prints as blank padding.
                    case NonFatal(e) => Nil
                }

            })
    }

}
