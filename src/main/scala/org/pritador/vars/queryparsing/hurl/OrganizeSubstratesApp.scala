/*
 * Adds S1, S2, UPON, HABITAT and MEGAHABITAT columns to a VARS query file and prints the result to
 * standard output. Rows are first sorted by recorded date. Each parse method then reads the
 * ASSOCIATIONS column through parseToConcepts and returns one string per sorted row. The output is
 * the original header lines, then a timestamped comment line, then the extended column line, then
 * each row with its five new values.
 */
package org.pritador.vars.queryparsing.hurl

import java.io.File
import java.time.Instant

import org.pritador.vars.queryparsing.{Associations, DataFrame, Functions, TextParser}

import scala.collection.mutable
import scala.util.control.NonFatal

object OrganizeSubstratesApp {

  def main(args: Array[String]): Unit = {

    if (args.length != 1) {
      println(
        """
          | This program extracts habiatat descriptions of the upon, habitat, primary (s1) and
          | secondary (s2) substrate associations into distinct columns.
          |
          | Usage:
          |   java -cp ../lib/*.jar org.pritador.vars.queryparsing.hurl.OrganizeSubstratesApp [queryfile]
          |
          | Inputs:
          |   queryfile = The path to the VARS query results to process
          |
          | Output:
          |   The output is dumpted to the console. It will be exactly the same as the original file except
          |   for the following:
          |     - A comment line is added to inform you that this program has been run on your data
          |     - Additional columns of 'S1' and 'S2' will be added
          | Example:
          |   organize-substrates-app query.txt > query-with-substrates.txt
          |
        """.stripMargin)
      return
    }

    val source = new File(args(0))
    // Sorting comes first because every parse below, and the megahabitat carry-forward in
    // particular, indexes rows of this sorted frame.
    val textParser = Functions.sortByRecordedDate(new TextParser(source))
    val s1 = parseS1(textParser)
    val s2 = parseS2(textParser)
    val upon = parseUpon(textParser)
    val habitat = parseHabitat(textParser)
    val megahabitat = parseMegahabitat(textParser)
    println(textParser.header.mkString("\n"))
    println("# " + Instant.now + " - Organized upon, s1 and s2 substrates into columns")
    println(textParser.columns.mkString("\t") + "\tS1\tS2\tUPON\tHABITAT\tMEGAHABITAT")
    textParser.rows.indices.foreach(row => {
      println(textParser.values(row).mkString("\t") + s"\t${s1(row)}\t${s2(row)}\t${upon(row)}\t${habitat(row)}\t${megahabitat(row)}")
    })
  }

  /**
   * Gives each row the concepts of its links named linkName. A row gets Seq("") when there are no
   * such links or the cell fails to parse, so every inner sequence has at least one element.
   */
  def parseToConcepts(frame: DataFrame, linkName: String): Seq[Seq[String]] = {
    val associationColIdx = frame.columns.map(_.toUpperCase()).indexOf("ASSOCIATIONS")
    frame.rows.indices.map(row => {
      try {
        val links = org.pritador.vars.queryparsing.Links.from(frame(row, associationColIdx))
          .filter(_.name == linkName)
        if (links.isEmpty) {
          Seq("")
        }
        else {
          links.map(_.toConcept)
        }
      }
      catch {
        case NonFatal(e) =>
          Seq("")
      }
    })
  }

  /**
   * S1 keeps only the first matching concept, while the other parses join all matches with commas.
   */
  def parseS1(frame: DataFrame): Seq[String] = parseToConcepts(frame, Associations.HURL_S1).map(_.head)

  def parseS2(frame: DataFrame): Seq[String] = parseToConcepts(frame, Associations.HURL_S2).map(_.mkString(","))

  def parseUpon(frame: DataFrame): Seq[String] = parseToConcepts(frame, Associations.UPON).map(_.mkString(","))

  def parseHabitat(frame: DataFrame): Seq[String] = parseToConcepts(frame, Associations.HURL_HABITAT).map(_.mkString(","))

  def parseMegahabitat(frame: DataFrame): Seq[String] = {
    val mh = parseToConcepts(frame, Associations.HURL_MEGAHABITAT)
    val diveIds = Functions.extractDiveID(frame)
    // Last megahabitat seen per dive, carried forward to later rows of that dive
    val lastMhByDive = mutable.LinkedHashMap[String, String]()

    // Within each dive, empty rows inherit that dive's last non-empty megahabitat in row order.
    // For example, dive A with values "", "rock", "" gives "", "rock", "rock", and another dive
    // starts empty again.
    mh.indices.map(row => {
      val m = mh(row).head
      val dive = diveIds(row)
      if (!m.isEmpty) {
        lastMhByDive(dive) = m
      }
      lastMhByDive.getOrElse(dive, "")
    })
  }

}
