/*
 * Checks the shared parsing layer against small temporary files: how TextParser splits a file into
 * header lines, columns and rows, how Functions parses and sorts by RecordedDate, and how Links,
 * Measurement and AreaMeasurement read association text. Each test writes its own input through
 * TestFiles.query, so no state passes between tests.
 */
package org.pritador.vars.queryparsing

import java.time.Instant

import org.junit.Assert._
import org.junit.Test

class CoreTest {

  @Test
  def headerLinesAnywhereStayHeaderAndEmptyCellsAreKept(): Unit = {
    // The blank line is dropped, and the '#' line after the column names still goes to the header.
    // The row "1\t\t" keeps its two empty cells because the split uses a limit of -1.
    val frame = new TextParser(TestFiles.query("# first", "A\tB\tC", "1\t\t", "", "# note after the columns", "2\tx\ty"))
    assertEquals(Seq("# first", "# note after the columns"), frame.header)
    assertEquals(Seq("A", "B", "C"), frame.columns)
    assertEquals(Seq(Seq("1", "", ""), Seq("2", "x", "y")), frame.rows.map(_.toSeq))
    // "c" finds column "C" because names are matched case-insensitively.
    assertEquals(Seq("", "y"), frame.column("c"))
  }

  @Test
  def parsesBothRecordedDateFormsAndRejectsOthers(): Unit = {
    val expected = Some(Instant.parse("2014-06-10T20:41:52.250Z"))
    // The space is replaced by 'T' and the time is read as UTC, so ".25" gives the same instant as
    // ".250Z".
    assertEquals(expected, Functions.parseDate("2014-06-10 20:41:52.25"))
    assertEquals(expected, Functions.parseDate("2014-06-10T20:41:52.250Z"))
    assertEquals(None, Functions.parseDate("10/06/2014"))
  }

  @Test
  def sortsByRecordedDateStablyWithUnparsableDatesLast(): Unit = {
    val frame = new TextParser(TestFiles.query("ID\tRecordedDate",
      "a\tbad", "b\t2014-06-10 20:00:00", "c\t2014-06-10T19:00:00Z", "d\t2014-06-10 20:00:00"))
    // Keys are (unparsed, instant): c at 19:00 comes first; b and d tie at 20:00 and keep file
    // order; "bad" sorts last because true orders after false.
    assertEquals(Seq("c", "b", "d", "a"), Functions.sortByRecordedDate(frame).column("ID"))
  }

  @Test
  def linksRoundTripAndKeepACommaInsideAValue(): Unit = {
    // The ", " inside "big, red" is not followed by "name | ", so it stays in the value.
    val cell = "comment | self | big, red, upon | sediment | nil, measurement | self | 1,2 3,4"
    val links = Links.from(cell)
    assertEquals(Seq(Link("comment", "self", "big, red"), Link("upon", "sediment", "nil"),
      Link("measurement", "self", "1,2 3,4")), links)
    assertEquals(cell, Links.asString(links))
    assertEquals(Nil, Links.from(" "))
  }

  @Test
  def malformedAssociationsThrow(): Unit = {
    // "s1 | mud" has only two fields. "1,2 fin" holds one point, and "crab" holds none.
    assertThrows(classOf[IllegalArgumentException], () => Links.from("upon | sediment | nil, s1 | mud"))
    assertThrows(classOf[IllegalArgumentException], () => Measurement.from(Link("measurement", "self", "1,2 fin")))
    assertThrows(classOf[IllegalArgumentException], () => AreaMeasurement.from(Link("area-measurement", "self", "crab")))
  }

}
