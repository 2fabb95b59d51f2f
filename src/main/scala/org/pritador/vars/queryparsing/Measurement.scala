package org.pritador.vars.queryparsing

import scilube.geometry.Point2D

/**
 * A distance measurement drawn on an image, e.g. `measurement | self | 10,20 40,60 left fin`.
 * Points are pixels, x to the right from the left edge and y down from the top edge.
 */
case class Measurement(p0: Point2D[Int], p1: Point2D[Int], comment: Option[String]) {

  def dx: Int = math.abs(p1.x - p0.x)

  def dy: Int = math.abs(p1.y - p0.y)

  def distance: Double = math.sqrt(dx.toDouble * dx + dy.toDouble * dy)

  def toLink: Link = Link(Measurement.MEASUREMENT_LINKNAME, "self", PointsText.format(Seq(p0, p1), comment))

}

object Measurement {

  val MEASUREMENT_LINKNAME = "measurement"

  /**
   * @throws IllegalArgumentException when the link's value does not hold two points
   */
  def from(link: Link): Measurement = PointsText.parse(link.value) match {
    case (Seq(p0, p1), comment) => Measurement(p0, p1, comment)
    case _ => throw new IllegalArgumentException(s"'${link.value}' does not hold two points")
  }

}

/**
 * A polygon drawn on an image, e.g. `area-measurement | self | 0,0 100,0 100,50 crab burrow`
 */
case class AreaMeasurement(coordinates: Seq[Point2D[Int]], comment: Option[String]) {

  def toLink: Link = Link(AreaMeasurement.AREA_MEASUREMENT_LINKNAME, "self", PointsText.format(coordinates, comment))

}

object AreaMeasurement {

  val AREA_MEASUREMENT_LINKNAME = "area-measurement"

  /**
   * @throws IllegalArgumentException when the link's value holds no point
   */
  def from(link: Link): AreaMeasurement = PointsText.parse(link.value) match {
    case (Seq(), _) => throw new IllegalArgumentException(s"'${link.value}' holds no point")
    case (points, comment) => AreaMeasurement(points, comment)
  }

}

/**
 * The value of a measurement link: points written `x,y`, separated by single spaces, then an
 * optional free comment after a space.
 */
private object PointsText {

  private val Point = """(-?\d+),(-?\d+)""".r

  def parse(value: String): (Seq[Point2D[Int]], Option[String]) = {
    val words = value.split(" ").toSeq
    val points = words.takeWhile(Point.matches).map { case Point(x, y) => Point2D(x.toInt, y.toInt) }
    (points, Option(words.drop(points.size).mkString(" ")).filter(_.nonEmpty))
  }

  def format(points: Seq[Point2D[Int]], comment: Option[String]): String =
    (points.map(p => s"${p.x},${p.y}") ++ comment).mkString(" ")

}
