package org.pritador.vars.queryparsing

import java.time.{Instant, LocalDateTime, ZoneOffset}

import scala.io.Source
import scala.util.Try

object Functions {

  /**
   * The project's version, as the build file gives it
   */
  val VERSION: String = {
    val source = Source.fromResource("org/pritador/vars/queryparsing/version.txt")
    try source.mkString.trim finally source.close()
  }

  /**
   * @param s A RecordedDate cell: `yyyy-MM-dd HH:mm:ss` with an optional fraction of a second,
   *          taken as UTC, or an ISO-8601 instant such as `2014-06-10T20:41:52Z`
   * @return The instant, or None if the cell is neither
   */
  def parseDate(s: String): Option[Instant] = {
    val d = s.trim
    Try(Instant.parse(d))
      .orElse(Try(LocalDateTime.parse(d.replaceFirst(" ", "T")).toInstant(ZoneOffset.UTC)))
      .toOption
  }

  /**
   * Rows ordered by the text of the named column (matched case-insensitively). Ties keep their
   * file order.
   */
  def sortByColumn(frame: DataFrame, name: String): DataFrame = sortRows(frame, frame.column(name))

  /**
   * Rows ordered by RecordedDate. Ties keep their file order; rows whose date does not parse come
   * after the others.
   */
  def sortByRecordedDate(frame: DataFrame): DataFrame = {
    val dates = frame.column("RecordedDate").map(parseDate)
    sortRows(frame, dates.map(d => (d.isEmpty, d.getOrElse(Instant.MIN))))
  }

  private def sortRows[K: Ordering](frame: DataFrame, keys: Seq[K]): DataFrame =
    DataArray(frame, frame.values.indices.sortBy(keys).map(frame.values).toArray)

  /**
   * One dive id per row: RovName and DiveNumber joined by `-`, e.g. `Ventana-1234`
   */
  def extractDiveID(frame: DataFrame): Seq[String] =
    frame.column("RovName").zip(frame.column("DiveNumber")).map { case (rov, dive) => s"$rov-$dive" }

}
