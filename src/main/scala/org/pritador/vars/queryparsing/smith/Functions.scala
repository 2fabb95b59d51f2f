package org.pritador.vars.queryparsing.smith

import java.awt.Polygon
import java.awt.geom.{Area, PathIterator}
import java.net.URL

import javax.imageio.ImageIO
import org.pritador.vars.queryparsing.{AreaMeasurement, Link, TextParser}
import scilube.geometry.Point2D

import scala.util.Try
import scala.util.control.NonFatal

object Functions {

  /**
   * A link that cannot be parsed as an area gives an empty Polygon instead of throwing.
   */
  def linkToAWTPolygon(link: Link): Polygon = {
    Try(AreaMeasurement.from(link))
      .toOption
      .map(areaMeasurementToPolygon)
      .getOrElse(new Polygon())
  }

  def areaMeasurementToPolygon(areaMeasurement: AreaMeasurement): Polygon = {
    val polygon = new Polygon()
    areaMeasurement.coordinates.foreach(p => polygon.addPoint(p.x, p.y))
    polygon
  }

  /**
   *
   * @param area The area to convert
   * @return A polygon that approximates the input area
   */
  def areaToPolygon(area: Area): Polygon = {
    // get iterator
    val pi = area.getPathIterator(null)
    // currentSegment writes up to three coordinate pairs. Only the first pair is kept, so curves
    // are reduced to that point and fractions are truncated by toInt.
    var floats = Array.ofDim[Float](6)
    val polygon = new Polygon()
    while (!pi.isDone) {
      val t = pi.currentSegment(floats)
      val x = floats(0).toInt
      val y = floats(1).toInt
      // SEG_CLOSE carries no coordinates.
      if (t != PathIterator.SEG_CLOSE) polygon.addPoint(x, y)
      pi.next()
    }
    polygon
  }

  def polygonToAreaMeasurement(polygon: Polygon, comment: Option[String] = None): AreaMeasurement = {
    // Polygon's arrays can be longer than npoints. Only the first npoints entries are valid.
    val n = polygon.npoints
    val xs = polygon.xpoints
    val ys = polygon.ypoints
    val points = (0 until n).map(i => Point2D(xs(i), ys(i)))
    new AreaMeasurement(points, comment)
  }
  /**
   * get the pixelwidth and heigh of an image
   * @param url The location of the image
   * @return Option of a tuple. The tuple is the width and height
   */
  def imageSize(url: URL): Option[(Int, Int)] = {
    // An unreadable image, or a null result from ImageIO.read, surfaces as None rather than an
    // exception.
    Try {
      val image = ImageIO.read(url)
      (image.getWidth, image.getHeight)
    }.toOption
  }

  /**
   * Convenience method to open the first image. <b>Note:</b> This assumes all
   * images in the dataset have the same dimension. It's a simple method that tries
   * to read the image starting n the first line of the data file and proceeding
   * until the image can be read. This is designed to skip other image links that
   * are not relevant.
   * @param textParser The parsed query results
   * @return The width and height of the first readable image, or (-1, -1)
   */
  def imageSize(textParser: TextParser): (Int, Int) = {
    // Header matching ignores case and surrounding whitespace.
    val imageColIdx = textParser.columns.map(_.toUpperCase.trim).indexOf("IMAGE")
    require(imageColIdx >= 0, "Unable to find an 'image' column in " + textParser.url)
    val values = textParser.values
    var n = 0
    var retVal = (-1, -1)
    var ok = true
    while (ok) {
      val imageRef = values(n)(imageColIdx)
      try {
        val imageURL = new URL(imageRef)
        imageSize(imageURL) match {
          case Some(x) =>
            ok = false
            retVal = x
          case None =>
        }
      }
      catch {
        case NonFatal(_) =>
      }
      n = n + 1
      // Stops at the first readable image or after the last row. If none succeeds, the result
      // stays (-1, -1).
      ok = ok && n < textParser.rows.size
    }
    retVal
  }

}
