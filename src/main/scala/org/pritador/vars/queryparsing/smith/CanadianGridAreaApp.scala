/*
 * Reads a tab-separated VARS query file and computes the real area of every area-measurement
 * association in each row. For each row, `toAreas` parses the association links and keeps those
 * named as area measurements. It clamps each polygon's points into the image, maps every point
 * through one shared camera to a `Pixel` with x and y distances, and applies the shoelace formula
 * to those distances. `main` builds the camera from degree arguments converted to radians. It then
 * prints the source header, a run note and one output row per measurement.
 */
package org.pritador.vars.queryparsing.smith

import java.io.File
import java.net.URL
import java.time.Instant

import javax.imageio.ImageIO
import org.pritador.vars.queryparsing.{AreaMeasurement, Links, TextParser}
import scilube.geometry.Point2D
import scilube.view3d.canadiangrid.{Camera, Pixel}

import scala.util.Try

class CanadianGridAreaApp(cameraHeight: Double,
                          alpha: Double,
                          beta: Double,
                          theta: Double,
                          imageWidth: Option[Int] = None,
                          imageHeight: Option[Int] = None) {

  /**
   * Built once from the constructor angles, which must already be in radians, and shared by every
   * area calculation.
   */
  private[this] val camera      = Camera.fromRadians(cameraHeight, alpha, beta, theta)
  /**
   * Every point goes through `trimCoords` first, so the `Pixel` conversion only sees coordinates
   * inside the image.
   */
  private def calculateArea(areaMeasurement: AreaMeasurement, imageWidth: Int, imageHeight: Int): Double = {

    val coords = trimCoords(areaMeasurement, imageWidth, imageHeight).coordinates

    // Convert points to pixels
    val pixels = coords.map(p => new Pixel(camera, imageWidth, imageHeight, p.x, p.y))

    // Shoelace formula over the pixel distances
    val n = coords.size
    // Pairs each vertex with the next one, wrapping the last back to the first: for n = 4, i1 is
    // 0,1,2,3 and i2 is 1,2,3,0.
    val i1 = (0 until n)
    val i2 = (1 until n) :+ 0
    var p1 : Double = 0
    var p2 : Double = 0
    for(i <- 0 until n) {
      p1 += pixels(i1(i)).xDistance * pixels(i2(i)).yDistance
      p2 += pixels(i2(i)).xDistance * pixels(i1(i)).yDistance
    }
    // For distances (0,0),(2,0),(2,2),(0,2), p1 = 8 and p2 = 0, giving 4; the absolute value makes
    // the area independent of vertex order.
    Math.abs(p1-p2)/2
  }

  /**
   * Clamps each point into [0, width-1] and [0, height-1]: with width 640, x = 700 becomes 639 and
   * x = -5 becomes 0. Points already inside are kept unchanged.
   */
  def trimCoords(areaMeasurement: AreaMeasurement, imageWidth: Int, imageHeight: Int): AreaMeasurement = {
    val trimmedCoords = areaMeasurement.coordinates.map {
      p =>
        val x = if (p.x < 0) 0
        else if (p.x >= imageWidth) imageWidth - 1
        else p.x
        val y = if (p.y < 0) 0
        else if (p.y >= imageHeight) imageHeight - 1
        else p.y
        Point2D(x, y)
    }
    areaMeasurement.copy(coordinates = trimmedCoords)
  }

  /**
   * Returns one (measurement, area) pair per area link in the row's association cell, and an empty
   * sequence when there are none.
   */
  def toAreas(textParser: TextParser,
              row: Int,
              associationColIdx: Int,
              widthColIdx: Int,
              heightColIdx: Int): Seq[(AreaMeasurement, Double)] = {
    val links = Links.from(textParser.values(row)(associationColIdx))
    // Constructor dimensions take precedence; otherwise the row's cell is parsed, and -1 is used
    // when that parse fails.
    val width = imageWidth.getOrElse(Try(textParser.values(row)(widthColIdx).toInt).getOrElse(-1))
    val height = imageHeight.getOrElse(Try(textParser.values(row)(heightColIdx).toInt).getOrElse(-1))
    // Only links whose name equals the area-measurement link name are converted; other
    // associations are ignored.
    val areaLinks = links.filter(_.name == AreaMeasurement.AREA_MEASUREMENT_LINKNAME)
    areaLinks.map(AreaMeasurement.from)
      .map(a => {
        (a, calculateArea(a, width, height))
      })
  }

}

object CanadianGridAreaApp {

  def main(args: Array[String]): Unit = {
    if (args.length != 5) {
      println(
        """
          | This program calculates actual area from area measurements using a canadian grid.
          |
          | Usage:
          |   canadian-grid-area-app [cameraHeight] [alpha] [beta] [theta] [queryfile]
          |
          | Inputs:
          |   cameraHeight = The height of the camera above the bottom. The areas units will be the cameraHeights squared
          |   alpha = The vertical view angle of the camera in degrees
          |   beta  = The horizontal view angle of the camera in degrees
          |   theta = The tilt of the camera in degrees (0 degree is parallel to the plane, 90 is pointed
          |           directly at plane)
          |   queryfile = The path to the VARS query results to process. It should have ImageWidth and ImageHeight columns
          |
          | Output:
          |   The output is dumped to the console. Only rows with area measurements will be printed
          |   from the original file. In addition, these changes will be made:
          |     - A comment line is added to inform you that this program has been run on your data
          |     - Additional columns of "AreaAssociation" and "Area" will be added.
          |       AreaAssociation is the association used to calculate the area.
          |       Area is the area for that association. If there are multiple measurements
          |       in the source file, then each measurement will be in a new row in the output.
          |
          | Example:
          |   canadian-grid-measurement-app 105 15 20 45 query.txt > query-with-measurements.txt
          |
      """.stripMargin)
      return
    }

    val cameraHeight = args(0).toDouble
    // Angles arrive in degrees and are converted here because the camera is built with
    // `fromRadians`.
    val alpha        = Math.toRadians(args(1).toDouble)
    val beta         = Math.toRadians(args(2).toDouble)
    val theta        = Math.toRadians(args(3).toDouble)
    val source       = new File(args(4))
    val textParser   = new TextParser(source)
    // Upper-cased so the column lookups below match headers regardless of case.
    val cols = textParser.columns.map(_.toUpperCase)

    val associationColIdx = cols.indexOf("ASSOCIATIONS")
    val imageColIdx       = cols.indexOf("IMAGE")
    val imageWidthColIdx  = cols.indexOf("IMAGEWIDTH")
    val imageHeightColIdx = cols.indexOf("IMAGEHEIGHT")
    // Dimensions come from the first http image URL and apply to every row; this downloads the
    // image. Without one, or when it can't be read, each row's ImageWidth/ImageHeight columns are
    // used.
    val (imageWidth, imageHeight) = textParser.column(imageColIdx)
      .find(_.toLowerCase().startsWith("http"))
      .flatMap(img => Try(imageDimensions(new URL(img))).toOption)
      .map(d => (Option(d._1), Option(d._2)))
      .getOrElse((None, None))

    val app = new CanadianGridAreaApp(cameraHeight, alpha, beta, theta, imageWidth, imageHeight)

    // Print headers from source file
    println(textParser.header.mkString("\n"))
    // Records the run time and parameters as a comment line; the angles appear in radians.
    println(s"# ${Instant.now} - Converted area measurements to areas using cameraHeight=$cameraHeight, alpha=$alpha, beta=$beta, theta=$theta")
    // Appends the two new column names so each printed row lines up with them.
    println(textParser.columns.mkString("\t") + "\tAreaAssociation\tArea")
    textParser
      .rows
      .indices
      .foreach(r => {

        val measurements = app.toAreas(textParser, r, associationColIdx, imageWidthColIdx, imageHeightColIdx)
        // A row with several measurements is printed once per measurement, and a row with none is
        // not printed at all.
        for ((m, d) <- measurements) {
          println(textParser.values(r).mkString("\t") + s"\t${m.toLink}\t$d")
        }
      })
  }

  /**
   * Reads the whole image to get its size; failures are caught by the `Try` around the call in
   * `main`.
   */
  private def imageDimensions(image: URL): (Int, Int) = {
    val img = ImageIO.read(image)
    (img.getWidth, img.getHeight)
  }

}
