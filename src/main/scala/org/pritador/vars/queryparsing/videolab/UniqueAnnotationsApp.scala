/*
 * Reads a VARS query text file and keeps only the first row for each identity key that
 * Functions.toIdentityReferences builds. It then prints the header, a timestamped comment line,
 * the column names and the kept rows, tab-separated, to the console. apply does the filtering;
 * main parses the file and writes the output.
 */
package org.pritador.vars.queryparsing.videolab

import java.io.File
import java.time.Instant

import org.pritador.vars.queryparsing.{DataArray, DataFrame, TextParser}

/**
  * Filters out rows that have duplicate identity-references. Only the first occurence is
  * retained
  */
object UniqueAnnotationsApp {

    def main(args: Array[String]): Unit = {
        if (args.length != 1) println(
            """
        | This program filters out rows with duplicate identity-references. Only
        | the first occurence is retained.
        |
        | Usage:
        |   java -cp ../lib/*.jar org.pritador.vars.queryparsing.videolab.UniqueAnnotationsApp [queryfile]
        |
        | Inputs:
        |   queryfile = The path to the VARS query results to process
        |
        | Output:
        |   The output is dumpted to the console. It will be exactly the same as the original file except
        |   for the following:
        |     - A comment line is added to inform you that this program has been run on the file
        |     - Rows that represent the same organism/observation will be removed. Only
        |       the first occurence will be retained.
        |
        | Example:
        |   unique-annotations-app query.txt > query-without-duplicates.txt
        """.stripMargin) else {
            val source = new File(args(0))
            val textParser = new TextParser(source)
            val frame = apply(textParser)
            println(frame.header.mkString("\n"))
            println("# " + Instant.now() + " - Duplicate identity-references removed")
            println(frame.columns.mkString("\t"))
            for (r <- frame.rows.indices) {
                println(frame.values(r).mkString("\t"))
            }
        }

    }

    def apply(frame: DataFrame): DataFrame = {
        require(frame != null, "Whoops! We can't use a null DataFrame")
        // Throws through require if any of the Associations, DiveNumber, RovName, ObservationID_FK
        // or ConceptName columns is missing; rows without an identity-reference are keyed by their
        // observation id.
        val idRefs = Functions.toIdentityReferences(frame)
        val distinctRefs = idRefs.distinct
        // distinct keeps first-seen order and indexOf finds the first row with each key, so keys
        // [A, B, A, C] give rows [0, 1, 3].
        val idx = distinctRefs.indices.map(i => idRefs.indexOf(distinctRefs(i)))
        val uniqueRows = idx.map(i => frame.values(i))
        DataArray(frame, uniqueRows.toArray)
    }

}
