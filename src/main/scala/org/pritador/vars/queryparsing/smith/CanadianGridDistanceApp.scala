package org.pritador.vars.queryparsing.smith

import java.io.File
import java.net.URL
import java.time.Instant

import javax.imageio.ImageIO
import org.pritador.vars.queryparsing.{Links, Measurement, TextParser}
import scilube.view3d.canadiangrid
import scilube.view3d.canadiangrid.Pixel

import scala.util.Try
import scala.util.control.NonFatal

class CanadianGridDistanceApp(cameraHeight: Double,
                              alpha: Double,      // radians
                              beta: Double,       // radians
                              theta: Double,      // radians
                              imageWidth: Option[Int] = None,
                              imageHeight: Option[Int] = None) {

  /**
   * Built once and shared by every measurement in every row.
   */
  private[this] val camera = canadiangrid.Camera.fromRadians(cameraHeight, alpha, beta, theta)

  private def calculateDistance(measurement: Measurement, imageWidth: Int, imageHeight: Int): Double = {
    val p0 = new Pixel(camera, imageWidth, imageHeight, measurement.p0.x, measurement.p0.y)
    val p1 = new Pixel(camera, imageWidth, imageHeight, measurement.p1.x, measurement.p1.y)
    val dx = math.abs(p0.xDistance - p1.xDistance)
    val dy = math.abs(p0.yDistance - p1.yDistance)
    // Straight-line distance on the plane, in the units of xDistance/yDistance. For example, dx=3
    // and dy=4 give 5. The order of p0 and p1 does not matter.
    math.sqrt((dx * dx) + (dy * dy))
  }

  /**
   * Convert a single measurement to a distance
   * @param measurement The measurement to process
   * @return A single distance value. If for some reason the distance cant be calculated, `Double.NaN` is returned
   */
  def toDistance(measurement: Measurement, width: Int, height: Int): Double = {
    // Zero or negative sizes, including the -1 fallback for an unparsable column, give NaN without
    // building any Pixel.
    if (height <= 0 || width <= 0)
      Double.NaN
    else
      calculateDistance(measurement, width, height)
  }

  /**
   * Converts all distances from an observation from a TextParser into a string.
   * @param textParser The text parser that contains the VARS query results
   * @param row The row to process
   * @param associationColIdx The index of the "associations" column. The associations for the observation
   *                          will be read from this.
   * @param widthColIdx The index of the "imageWidth" column
   * @param heightColIdx The index of the "imageHeight" column
   * @param maxCount The max number of distances to compute. This should be the same as `countMaxMeasurements`
   * @return A string with distances for each measurement. Each distance is separated by a tab. If there was
   *         an error processing the measurements, the string will be maxCount tab separated
   *         `Double.NaN` values.
   */
  def toDistanceString(textParser: TextParser,
                       row: Int,
                       associationColIdx: Int,
                       widthColIdx: Int,
                       heightColIdx: Int,
                       maxCount: Int): String = {
    // Pre-filled with NaN so every row has exactly maxCount fields. Observations with fewer
    // measurements, or a failed parse, leave the remaining slots as NaN and keep the columns
    // aligned with the header.
    val allDistances = Array.fill[Double](maxCount)(Double.NaN)
    try {
      val links = Links.from(textParser.values(row)(associationColIdx))
      // A dimension given to the constructor overrides the row's own column for every row. A
      // missing or non-numeric cell becomes -1, which toDistance turns into NaN.
      val width = imageWidth.getOrElse(Try(textParser.values(row)(widthColIdx).toInt).getOrElse(-1))
      val height = imageHeight.getOrElse(Try(textParser.values(row)(heightColIdx).toInt).getOrElse(-1))
      val measurementLinks = links.filter(_.name == Measurement.MEASUREMENT_LINKNAME)
      val distances = measurementLinks
        .map(Measurement.from)
        .map(toDistance(_, width, height))
      for (i <- distances.indices) {
        allDistances(i) = distances(i)
      }
    }
    catch {
      // Any non-fatal error leaves the NaN slots that were not yet filled.
      case NonFatal(_) => // Swallow it
    }
    allDistances.mkString("\t")
  }

  /**
   * Query results may have a variable number of measurements for each observation. This finds the largest number
   * of measurements in the query result. So for a single entry your result may have a single measurement while
   * another entry has 2. This method should return a 2 in that case. Its used to created generic headers with
   * a matching number of "Distance" columns
   * @param textParser The [[TextParser]] that contains the query results
   * @param associationColIdx The index of the "associations" column
   * @return The largest number of measurements for any one observation
   */
  def countMaxMeasurements(textParser: TextParser, associationColIdx: Int): Int = {
    var max = 0
    val rows = textParser.size._1
    for (row <- 0 until rows) {
      try {
        val links = Links.from(textParser.values(row)(associationColIdx))
        val measurementLinks = links.filter(_.name == Measurement.MEASUREMENT_LINKNAME)
        // A row whose associations cannot be parsed adds nothing and counts as zero.
        max = math.max(max, measurementLinks.size)
      }
      catch {
        case NonFatal(_) => // Swallow it
      }
    }
    max
  }
}

object CanadianGridDistanceApp {

  /**
   * Reads the image at the given URL and returns a tuple containing its `(width, height)` dimensions.
   */
  private def imageDimensions(image: URL): (Int, Int) = {
    val img = ImageIO.read(image)
    (img.getWidth(), img.getHeight())
  }

  def main(args: Array[String]): Unit = {
    args match {
      case Array(_cameraHeight, _alpha, _beta, _theta, queryFile) =>
        val cameraHeight = _cameraHeight.toDouble
        // The command line takes degrees, but Camera.fromRadians expects radians.
        val alpha = math.toRadians(_alpha.toDouble)
        val beta = math.toRadians(_beta.toDouble)
        val theta = math.toRadians(_theta.toDouble)
        val source = new File(queryFile)
        val textParser = new TextParser(source)

        // Indices of columns we are interested in
        val cols = textParser.columns.map(_.toUpperCase())
        // indexOf gives -1 for a missing column. Reading index -1 throws, and the NonFatal
        // handlers catch it. Every distance then becomes NaN, and countMaxMeasurements returns 0.
        val associationColIdx = cols.indexOf("ASSOCIATIONS")
        val imageColIdx = cols.indexOf("IMAGE")
        val imageWidthColIdx = cols.indexOf("IMAGEWIDTH")
        val imageHeightColIdx = cols.indexOf("IMAGEHEIGHT")

        // Only the first URL starting with "http" is read. Its size is applied to every row. If no
        // such URL exists, or it can't be read, both stay None and each row's ImageWidth/ImageHeight
        // columns are used instead.
        val (imageWidth, imageHeight) = textParser.column(imageColIdx)
          .find(_.toLowerCase.startsWith("http"))
          .flatMap(img => Try(imageDimensions(new URL(img))).toOption)
          .map(d => (Option(d._1), Option(d._2)))
          .getOrElse((None, None))

        val app = new CanadianGridDistanceApp(cameraHeight, alpha, beta, theta, imageWidth, imageHeight)

        // The same n sizes both the "DistanceN" header columns and each row's distance fields, so
        // the two always match in count.
        val n = app.countMaxMeasurements(textParser, associationColIdx)
        val distanceColumns = (1 to n).map("Distance" + _).mkString("\t")

        // --- Emit Header
        println(textParser.header.mkString("\n"))
        // alpha, beta and theta are printed here after conversion, so they appear in radians.
        println(s"# ${Instant.now()} - Converted measurements to distances using cameraHeight=$cameraHeight, alpha=$alpha, beta=$beta, theta=$theta")
        println(textParser.columns.mkString("\t") + "\t" + distanceColumns)

        // --- Emit Body
        for (r <- textParser.rows.indices) {
          val distances = app.toDistanceString(textParser, r, associationColIdx, imageWidthColIdx, imageHeightColIdx, n)
          println(textParser.values(r).mkString("\t") + "\t" + distances)
        }

      case _ =>
        println(
          """
            | This program calculates actual distance from distance measurements using a canadian grid.
            |
            | Usage:
            |   canadian-grid-distance-app [cameraHeight] [alpha] [beta] [theta] [queryfile]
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
            |   The output is dumpted to the console. It will be exactly the same as the original file except
            |   for the following:
            |     - A comment line is added to inform you that this program has been run on your data
            |     - An additional column "Distances" will be added with the calculated area values. If an
            |       observation has more than one area measurement association then this column will contain
            |       a comma separated string of values, one for each area measurement
            |
            | Example:
            |   canadian-grid-distance-app 105 15 20 45 query.txt > query-with-distances.txt
            |
      """.stripMargin)
    }

  }

}
