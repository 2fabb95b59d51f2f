/*
 * Runs each videolab app on a small query and checks the cells it adds or the rows it keeps. The
 * rows helper puts the query path before any extra arguments and drops the first three printed
 * lines.
 */
package org.pritador.vars.queryparsing.videolab

import org.junit.Assert._
import org.junit.Test
import org.pritador.vars.queryparsing.TestFiles

class VideolabAppsTest {

  private val columns = "ObservationID_FK\tConceptName\tRovName\tDiveNumber\tAssociations"

  private def rows(main: Array[String] => Unit, args: String*)(lines: String*): Seq[Seq[String]] =
    TestFiles.run(main((TestFiles.query(lines: _*).getPath +: args).toArray)).drop(3)

  @Test
  def addIdentityRefKeyKeysRowsByIdentityReferenceElseObservation(): Unit = {
    val out = rows(AddIdentityRefKeyApp.main)(columns,
      "1\tAegina\tVentana\t1234\tupon | mud | nil, identity-reference | self | 7",
      "2\tAegina\tVentana\t1234\tupon | mud | nil")
    // The key is RovName-DiveNumber-ConceptName-reference. A row with no identity-reference falls
    // back to its ObservationID_FK.
    assertEquals(Seq("Ventana-1234-Aegina-7", "2"), out.map(_.last))
  }

  @Test
  def uniqueAnnotationsKeepsTheFirstRowOfEachIdentityReference(): Unit = {
    val out = rows(UniqueAnnotationsApp.main)(columns,
      "1\tAegina\tVentana\t1234\tidentity-reference | self | 7",
      "2\tCrab\tVentana\t1234\t",
      "3\tAegina\tVentana\t1234\tidentity-reference | self | 7")
    // Row 3 repeats row 1's reference 7 and is dropped. Row 2 has no reference and stays.
    assertEquals(Seq("1", "2"), out.map(_.head))
  }

  @Test
  def addImageSizeReadsEachImageOrLeavesTheCellsEmpty(): Unit = {
    val image = TestFiles.png(30, 20).toURI.toURL
    val out = rows(AddImageSizeApp.main)("ID\tImage", s"1\t$image", "2\tnone", s"3\t$image")
    // The added cells are width then height. "none" cannot be read, so both of its cells are left
    // empty.
    assertEquals(Seq(Seq("30", "20"), Seq("", ""), Seq("30", "20")), out.map(_.takeRight(2)))
  }

  @Test
  def addLocalTimeConvertsRecordedDateToTheZone(): Unit = {
    val out = rows(AddLocalTimeApp.main, "-t", "America/Los_Angeles")("ID\tRecordedDate",
      "1\t2014-06-10 20:41:52", "2\tunknown")
    // 20:41:52 UTC is 13:41:52 at -07:00 in June. An unparsable date gives an empty cell.
    assertEquals(Seq("2014-06-10T13:41:52-07:00[America/Los_Angeles]", ""), out.map(_.last))
  }

  @Test
  def addRuntimeSortsByTapeTimecodeAndDropsNegativeRuntimes(): Unit = {
    // Runtime is in minutes from 00:10:00:00 at 30 frames per second.
    val out = rows(AddRuntimeApp.main, "00:10:00:00", "-d", "-f", "30")("ID\tTapeTimecode\tVideoArchiveName",
      "1\t00:12:30:15\tV1", "2\t00:09:00:00\tV1", "3\t00:11:00:00\tV1", "4\t--:--:--:--\tV1")
    // Row 2 would be -1 minute and row 4 is incomplete, so neither is printed. The rest come out
    // in timecode order.
    assertEquals(Seq("3", "1"), out.map(_.head))
    // Row 1: 2 min 30 s plus 15/30 s = 2.5 + 0.5/60 minutes.
    assertArrayEquals(Array(1D, 2.5 + 0.5 / 60), out.map(_.last.toDouble).toArray, 1e-9)
  }

  @Test
  def extractDistanceAddsPixelColumnsPerMeasurement(): Unit = {
    val out = rows(ExtractDistanceApp.main)("ID\tAssociations",
      "1\tmeasurement | self | 10,20 40,60 left fin, upon | mud | nil",
      "2\tmeasurement | self | bad")
    // (10,20) to (40,60) gives dx 30, dy 40 and distance 50.0. The unparsable value gives four
    // empty cells.
    assertEquals(Seq(Seq("30", "40", "50.0", "left fin"), Seq("", "", "", "")), out.map(_.drop(2)))
  }

  @Test
  def extractDistanceOfAnEmptyResultPrintsTheColumns(): Unit = {
    val out = TestFiles.run(ExtractDistanceApp.main(Array(TestFiles.query("# query", "ID\tAssociations").getPath)))
    // An empty result still prints the header line first and the column names last.
    assertEquals(Seq(Seq("# query"), Seq("ID", "Associations")), Seq(out.head, out.last))
    assertEquals(3, out.size)
  }

}
