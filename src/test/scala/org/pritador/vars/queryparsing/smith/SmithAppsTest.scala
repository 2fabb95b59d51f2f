/*
 * Checks the canadian-grid apps and TrimAreaMeasurementsApp on queries with the columns ID, Image,
 * ImageWidth, ImageHeight and Associations. Each app is run through TestFiles.run, and its first
 * three printed lines are skipped before rows are compared.
 */
package org.pritador.vars.queryparsing.smith

import org.junit.Assert._
import org.junit.Test
import org.pritador.vars.queryparsing.{AreaMeasurement, Link, Links, TestFiles}

class SmithAppsTest {

  private val columns = "ID\tImage\tImageWidth\tImageHeight\tAssociations"

  // A camera 10 above the bottom with 90 degree view angles: looking straight down, a 100 x 100
  // image covers 20 x 20; tilted 45 degrees, the bottom edge of the image lies under the camera
  // and the centre 10 ahead of it.
  private def grid(main: Array[String] => Unit, theta: String, rows: String*): Seq[Seq[String]] =
    // The arguments are camera height, the two view angles, the tilt, and then the query path.
    TestFiles.run(main(Array("10", "90", "90", theta, TestFiles.query(columns +: rows: _*).getPath))).drop(3)

  @Test
  def canadianGridAreaGivesEachAreaMeasurementItsArea(): Unit = {
    // Looking straight down, the 50 x 50 pixel quarter covers 10 x 10, so its area is 100. Row 2
    // has no area-measurement, so no row is expected for it.
    val out = grid(CanadianGridAreaApp.main, "90",
      "1\tnone\t100\t100\tarea-measurement | self | 0,0 50,0 50,50 0,50 quarter, upon | mud | nil",
      "2\tnone\t100\t100\tupon | mud | nil")
    // r(5) is the first cell after the five input columns.
    assertEquals(Seq(Seq("1", "area-measurement | self | 0,0 50,0 50,50 0,50 quarter")), out.map(r => Seq(r.head, r(5))))
    assertEquals(100D, out.head.last.toDouble, 1e-9)
  }

  @Test
  def canadianGridDistanceAddsADistanceColumnPerMeasurement(): Unit = {
    val out = grid(CanadianGridDistanceApp.main, "45",
      "1\tnone\t100\t100\tmeasurement | self | 50,50 50,100, measurement | self | 0,50 100,50",
      "2\tnone\t\t\tmeasurement | self | 50,50 50,100")
    // Centre to bottom edge spans 0 to 10 ahead. Along the centre row, t = 10 / sin 45 = 10√2, and
    // x runs from -10√2 to 10√2, giving 20√2.
    assertArrayEquals(Array(10D, 20 * math.sqrt(2)), out.head.takeRight(2).map(_.toDouble).toArray, 1e-9)
    // Row 2 has no image size, so each of its measurements gives NaN.
    assertEquals(Seq("NaN", "NaN"), out(1).takeRight(2))
  }

  @Test
  def canadianGridMeasurementPrintsOneRowPerMeasurement(): Unit = {
    val out = grid(CanadianGridMeasurementApp.main, "45",
      "1\tnone\t100\t100\tmeasurement | self | 50,50 50,100 fin, measurement | self | 50,50 50,50")
    assertEquals(Seq("measurement | self | 50,50 50,100 fin", "measurement | self | 50,50 50,50"), out.map(_(5)))
    // A zero-length measurement is expected to give 0.
    assertArrayEquals(Array(10D, 0D), out.map(_.last.toDouble).toArray, 1e-9)
  }

  private def trim(rows: String*): Seq[Seq[Link]] =
    // The band 0.25 to 0.75 is read against image height: on a 100-pixel image, y is kept between
    // 25 and 75.
    TestFiles.run(TrimAreaMeasurementsApp.main(Array(TestFiles.query(columns +: rows: _*).getPath, "0.25", "0.75")))
      .drop(3).map(r => Links.from(r(4)))

  @Test
  def trimCutsAreasToTheBandAndDropsThoseOutsideIt(): Unit = {
    val Seq(links) = trim("1\tnone\t100\t100\tarea-measurement | self | 0,0 100,0 100,100 0,100 box, " +
      "upon | mud | nil, area-measurement | self | 0,0 10,0 10,10 corner")
    // The corner polygon lies above y = 25, so it is dropped, while the upon link keeps its place.
    assertEquals(Seq("area-measurement", "upon"), links.map(_.name))
    val box = AreaMeasurement.from(links.head)
    assertEquals(Set((0, 25), (100, 25), (100, 75), (0, 75)), box.coordinates.map(p => (p.x, p.y)).toSet)
    assertEquals(Some("box"), box.comment)
  }

  @Test
  def trimKeepsTheAreasOfARowWithoutImageSize(): Unit = {
    val cell = "area-measurement | self | 0,0 10,0 10,10 corner, upon | mud | nil"
    // Without width and height, the links are expected back unchanged.
    assertEquals(Seq(Links.from(cell)), trim(s"1\tnone\t\t\t$cell"))
  }

}
