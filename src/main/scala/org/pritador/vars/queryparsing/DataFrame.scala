package org.pritador.vars.queryparsing

import scala.collection.immutable.ArraySeq

/**
 * A table read from VARS query results: the `#` header lines, the column names and the rows.
 */
trait DataFrame {

  def header: Seq[String]

  def columns: Seq[String]

  /**
   * The rows, one array of cells each. The arrays are shared, so a cell can be rewritten in place.
   */
  def values: Array[Array[String]]

  // Wraps the rows without copying them: callers ask for rows.size in loops.
  def rows: Seq[Array[String]] = ArraySeq.unsafeWrapArray(values)

  /**
   * (number of rows, number of columns)
   */
  def size: (Int, Int) = (values.length, columns.size)

  def apply(row: Int, col: Int): String = values(row)(col)

  /**
   * One column's cells in row order. A cell that a row does not hold, as with a missing column
   * (index -1), reads as an empty string.
   */
  def column(idx: Int): Seq[String] = rows.map(_.lift(idx).getOrElse(""))

  /**
   * @param name The column name, matched case-insensitively
   */
  def column(name: String): Seq[String] = column(columns.map(_.toUpperCase).indexOf(name.toUpperCase))

}

/**
 * A DataFrame with the header and columns of `frame` and the given rows.
 */
case class DataArray(frame: DataFrame, values: Array[Array[String]]) extends DataFrame {

  def header: Seq[String] = frame.header

  def columns: Seq[String] = frame.columns

}
