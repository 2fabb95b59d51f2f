package org.pritador.vars.queryparsing

import java.io.File
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import scala.jdk.CollectionConverters._

/**
 * Reads a VARS query results file: UTF-8 text with tab-separated cells. Lines starting with `#`
 * are header lines, kept in their order wherever they stand. Blank lines are skipped. The first
 * other line names the columns and each later line is a row.
 */
class TextParser(file: File) extends DataFrame {

  val url: URL = file.toURI.toURL

  private[this] val (comments, table) = Files.readAllLines(file.toPath, StandardCharsets.UTF_8)
    .asScala
    .toSeq
    .filter(_.trim.nonEmpty)
    .partition(_.startsWith("#"))

  val header: Seq[String] = comments

  // A limit of -1 keeps empty cells, trailing ones too.
  val columns: Seq[String] = table.headOption.map(_.split("\t", -1).toSeq).getOrElse(Nil)

  val values: Array[Array[String]] = table.drop(1).map(_.split("\t", -1)).toArray

}
