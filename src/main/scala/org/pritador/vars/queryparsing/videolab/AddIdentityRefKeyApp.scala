/*
 * Command-line tool that prints a VARS query results file to the console with an IdentityRefKey
 * column appended, using TextParser to read it and Functions.toIdentityReferences to compute one
 * key per row. Output keeps the original header lines, then a timestamped comment line, then the
 * column names with IdentityRefKey last. Rows and keys are paired by index, so the reference
 * sequence needs an entry for every row.
 */
package org.pritador.vars.queryparsing.videolab

import java.io.File
import java.time.Instant

import org.pritador.vars.queryparsing.TextParser

/**
 * Adds an IdentityRefKey column to VARS query results
 */
object AddIdentityRefKeyApp {

    def main(args: Array[String]): Unit = {

      if (args.length != 1) {
        println(
          """
        | This program adds an identityRefKey column that can be used to aggregate 
        | annotations representing the same observed concept. Identical keys
        | indicate that those rows represent the same organism siting.
        |
        | Usage:
        |  java -cp ../lib/*.jar org.pritador.vars.queryparsing.videolab.AddIdentityRefKeyApp [queryfile]
        |
        | Inputs:
        |   queryfile = The path to the VARS query results to process
        |
        | Output:
        |   The output is dumpted to the console. It will be exactly the same as the original file except
        |   for the following:
        |     - A comment line is added to inform you that this program has been run on the file
        |     - A new column, IdentityRefKey, will be added.
        |
        | Example:
        |    add-identity-key-ref-app query.txt > query-with-idrefkey.txt
        """.stripMargin)
        return
      }

      val source = new File(args(0))
      val frame = new TextParser(source)
      val idRefs = Functions.toIdentityReferences(frame)

      println(frame.header.mkString("\n"))
      println("# " + Instant.now() + " - IdentityRefKey column was added")
      println(frame.columns.mkString("\t") + "\tIdentityRefKey")
      for (r <- frame.rows.indices) {
        println(frame.values(r).mkString("\t") + "\t" + idRefs(r))
      }

    }
}
