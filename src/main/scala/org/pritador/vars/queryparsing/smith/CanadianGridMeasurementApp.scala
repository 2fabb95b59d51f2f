/*
 * Converts pixel measurements stored in VARS query results into distances on the viewed plane, by
 * projecting each measurement's two endpoints through one camera model. The entry point reads the
 * camera parameters in degrees, converts them to radians, finds the association, image and
 * image-size columns, and builds one converter. For each row, the converter takes the measurement
 * links from the association cell, works out the image size, and pairs each measurement with its
 * distance. Each pair becomes one output row.
 */
package org.pritador.vars.queryparsing.smith
import java.io.File
import java.net.URL
import java.time.Instant

import javax.imageio.ImageIO
import org.pritador.vars.queryparsing.{Links, Measurement, TextParser}
import scilube.view3d.canadiangrid.{ Camera, Pixel }

import scala.util.Try

/**
 *
 * @param cameraHeight The height of the camera above the bottom. The areas units will be the cameraHeights squared
 * @param alpha The vertical view angle of the camera in radians
 * @param beta  The horizontal view angle of the camera in radians
 * @param theta The tilt of the camera in radians (0 is parallel to the plane, pi/2 is pointed
 *              directly at plane)
 */
class CanadianGridMeasurementApp(
    cameraHeight: Double,
    alpha: Double,
    beta: Double,
    theta: Double,
    imageWidth: Option[Int] = None,
    imageHeight: Option[Int] = None) {

  /**
   * Built once from the radian parameters and shared by every Pixel created in calculateDistance,
   * so all measurements use the same projection.
   */
  private[this] val camera = Camera.fromRadians(cameraHeight, alpha, beta, theta)

  /**
   * Projects both endpoints onto the plane and takes the straight-line distance between them, in
   * cameraHeight's units. For example, endpoints landing at (1, 2) and (4, 6) give dx 3, dy 4 and
   * distance 5.
   */
  private def calculateDistance(measurement: Measurement, imageWidth: Int, imageHeight: Int) = {
    val p0     = new Pixel(camera, imageWidth, imageHeight, measurement.p0.x, measurement.p0.y)
    val p1     = new Pixel(camera, imageWidth, imageHeight, measurement.p1.x, measurement.p1.y)
    val dx     = math.abs(p0.xDistance - p1.xDistance)
    val dy     = math.abs(p0.yDistance - p1.yDistance)
    math.sqrt(dx * dx + dy * dy)
  }

  /**
   * A width or height of zero or less returns NaN instead of projecting. The -1 that
   * toMeasurements falls back to for a missing or non-integer size column ends up here.
   */
  def toDistance(measurement: Measurement, width: Int, height: Int) = {
    if (height <= 0 || width <= 0) {
      Double.NaN
    } else {
      calculateDistance(measurement, width, height)
    }
  }

  /**
   * Returns an empty sequence when the association cell holds no measurement links. A size passed
   * to the constructor wins over the row's columns. associationColIdx must be a valid index,
   * because only the width and height lookups are wrapped in Try.
   */
  def toMeasurements(textParser: TextParser,
                     row: Int,
                     associationColIdx: Int,
                     widthColIdx: Int,
                     heightColIdx: Int): Seq[(Measurement, Double)] = {
    val links = Links.from(textParser.values(row)(associationColIdx))
    // Try covers both an absent column (index -1 throws) and a non-integer cell, and both become
    // -1.
    val width = imageWidth.getOrElse(Try(textParser.values(row)(widthColIdx).toInt).getOrElse(-1))
    val height = imageHeight.getOrElse(Try(textParser.values(row)(heightColIdx).toInt).getOrElse(-1))
    val measurementLinks = links.filter(_.name == Measurement.MEASUREMENT_LINKNAME)
    measurementLinks.map(Measurement.from)
      .map(m => m -> toDistance(m, width, height))
  }

}

object CanadianGridMeasurementApp {

  def main(args: Array[String]): Unit = {
    // Any argument count other than five prints the usage text and exits without reading a file.
    if (args.size != 5) {
      println(
        """
          | This program calculates actual distance from distance measurements using a canadian grid.
          |
          | Usage:
          |   canadian-grid-measurement-app [cameraHeight] [alpha] [beta] [theta] [queryfile]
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
          |   The output is dumped to the console. Only rows with distance measurements will be printed
          |   from the original file. In addition, these changes will be made:
          |     - A comment line is added to inform you that this program has been run on your data
          |     - Additional columns of "MeasurementAssociation" and "Measurement" will be added.
          |       MeasurementAssociation is the association used to calculate the distance measurement.
          |       Measurement is the distance for that association. If there are multiple measurements
          |       in the source file, then each measurement will be in a new row in the output.
          |
          | Example:
          |   canadian-grid-measurement-app 105 15 20 45 query.txt > query-with-measurements.txt
          |
      """.stripMargin)
      return
    }

    val cameraHeight = args(0).toDouble
    val alpha = math.toRadians(args(1).toDouble)
    val beta = math.toRadians(args(2).toDouble)
    val theta = math.toRadians(args(3).toDouble)
    val source = new File(args(4))

    val textParser = new TextParser(source)
    // Upper-casing makes column matching case-insensitive. A missing column gives index -1.
    val cols = textParser.columns.map(_.toUpperCase)
    val associationColIdx = cols.indexOf("ASSOCIATIONS")
    val imageColIdx = cols.indexOf("IMAGE")
    val imageWidthColIdx = cols.indexOf("IMAGEWIDTH")
    val imageHeightColIdx = cols.indexOf("IMAGEHEIGHT")

    // If width and height isn't found in columns try to get it from the
    // image itself over http. An image that can't be read leaves the columns in use.
    val (imageWidth, imageHeight) = textParser.column(imageColIdx).find(_.toLowerCase().startsWith("http"))
      .flatMap(img => Try(imageDimensions(new URL(img))).toOption)
      .map(d => (Option(d._1), Option(d._2)))
      .getOrElse((None, None))

    // When the first http image in the image column was read, its size overrides the size columns
    // for every row.
    val app = new CanadianGridMeasurementApp(cameraHeight, alpha, beta, theta, imageWidth, imageHeight)

    // The comment line logs the angles in radians, after the degree-to-radian conversion. The
    // column line gains two columns, which match the two values appended to each row below.
    println(textParser.header.mkString("\n"))
    println(s"# ${Instant.now()} - Converted measurements to distances using " +
      s"cameraHeight=${cameraHeight}, alpha=${alpha}, beta=${beta}, theta=${theta}")
    println(textParser.columns.mkString("\t") + "\tMeasurementAssociation\tMeasurement")

    // A row without measurement links prints nothing, and a row with k measurements is printed k
    // times, once per measurement.
    for (r <- textParser.rows.indices) {
      val measurements = app.toMeasurements(textParser, r, associationColIdx, imageWidthColIdx, imageHeightColIdx)
      for ((m, d) <- measurements) {
        println(textParser.values(r).mkString("\t") + s"\t${m.toLink}\t${d}")
      }
    }

  }

  /**
   * ImageIO.read returns null when no reader can decode the image, so getWidth then throws. The
   * caller's Try turns that into using the size columns.
   */
  private def imageDimensions(image: URL): (Int, Int) = {
    val img = ImageIO.read(image)
    (img.getWidth, img.getHeight)
  }
}
