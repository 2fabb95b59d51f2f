package org.pritador.vars.queryparsing.smith

import java.io.File
import java.time.Instant

import org.pritador.vars.queryparsing.{AreaMeasurement, Link, Links, TextParser}
import scilube.geometry.Point2D

import scala.util.Try
import scala.util.control.NonFatal

/**
 * Rewrites only the ASSOCIATIONS cell of each row; the header and all other cells pass through
 * unchanged.
 */
object TrimAreaMeasurementsApp {

  /**
    * @param link A possibly area measurement link
    * @return Either the input link if it is NOT an area measurement, the resulting trimmed
    *         area measurement, or None if the trimming results in a null/nothing area measurement
    */
  private def doTrim(trim: AreaMeasurement => Option[AreaMeasurement], link: Link): Option[Link] = {

    // --- If it's not an area measurement, leave it as is
    if (link.name != AreaMeasurement.AREA_MEASUREMENT_LINKNAME) return Option(link)

    try {
      // --- Trim the area measurement. Either nothing is returned or a trimmed (or same) area
      // --- measurement is returned. It's possible that the input will not be trimmed (i.e. it's
      // --- already within bounds)
      trim(AreaMeasurement.from(link)) match {
        // None drops the association from the row, because the results are flattened before being
        // written back.
        case None => None
        case Some(am) => Option(am.toLink)
      }
    }
    catch {
      // Any failure to parse or trim keeps the original link, so a malformed measurement is never
      // lost.
      case NonFatal(_) => Option(link)
    }
  }

  /**
   * The box spans the full width and y grows downward. Example: height 1000, top 0.25 and bottom
   * 0.85 give minY 250 and maxY 850. toInt truncates, so 0.333 of 100 gives 33.
   */
  private def calculateBoundaries(width: Int, height: Int, top: Double, bottom: Double): Seq[Point2D[Int]] = {
    val minX = 0
    val maxX = width
    val minY = (height * top).toInt
    val maxY = (height * bottom).toInt
    Seq(Point2D(minX, minY), Point2D(maxX, minY), Point2D(maxX, maxY), Point2D(minX, maxY))
  }

  def main(args: Array[String]): Unit = {

    if (args.length != 3) {
      println(
      """
        | This program modifies area measurements in a VARS query results text file so that they fit
        | within an upper and lower bounds provided by a user.
        |
        | Usage:
        |   java -cp ../lib/*.jar org.pritador.vars.queryparsing.smith.TrimAreaMeasurementsApp [queryfile] [top%] [bottom%]
        |
        | Inputs:
        |   queryfile = The path to the VARS query results to process
        |   top% = The top bounds of the image (value should be between 0 and 1)
        |   bottom% = The bottom bounds of the images (value should be between 0 and 1)
        |
        | Output:
        |   The output is dumped to the console. It should be exactly the same as the original file except
        |   for the following:
        |     - A comment line is added to inform you that this program has been run on your data
        |     - Area Measurement associations will be trimmed to fit within the bounds you provided.
        |      The bounds are calculated by reading the first image in the data set and calculating a box
        |      that where the left and right edges are the image edges, the top and bottom are from
        |      (image height in pixels) * top%, (image height in pixels) * bottom%.
        |
        | Example:
        |    # Keep only areas that fit between 25% from the top and 15% from the bottom of the images
        |    trim-area-measurement-app query.txt 0.25 0.85 > query-trimmed.txt
        """.stripMargin
      )
      return
    }

    val source = new File(args(0))
    val topPercent = args(1).toDouble
    val bottomPercent = args(2).toDouble
    // Top may be 0 but must be strictly below bottom, so the box has positive height before
    // truncation.
    require(topPercent >= 0 && topPercent < bottomPercent, s"topPercent must be > 0 and < $bottomPercent")
    require(bottomPercent <= 1D, s"bottomPercent must be less than 1")

    val textParser = new TextParser(source)
    val cols = textParser.columns.map(_.toUpperCase)
    val associationColIdx = cols.indexOf("ASSOCIATIONS")
    val widthColIdx = cols.indexOf("IMAGEWIDTH")
    val heightColIdx = cols.indexOf("IMAGEHEIGHT")

    // --- Loop through each row, trimming any area measurements along the way
    for (r <- textParser.rows.indices) {

      // --- Read image dimensions from file. If the dimensions could not be read then
      // --- construct a null cropper that doesn't do any cropping
      val width = Try(textParser.values(r)(widthColIdx).toInt).getOrElse(-1)
      // Try also covers a missing column: indexOf returns -1, the lookup throws, and the value
      // becomes -1.
      val height = Try(textParser.values(r)(heightColIdx).toInt).getOrElse(-1)
      val trim = if (width >= 0 && height >= 0) {
          new TrimAreaMeasurementFn(calculateBoundaries(width, height, topPercent, bottomPercent))
      }
      else (am: AreaMeasurement) => Option(am) // No trimming is done here

      // --- trim the area measurements as needed
      val links = Links.from(textParser.values(r)(associationColIdx))
      // The order of links is kept; links that are not area measurements pass through doTrim
      // untouched.
      val trimmedLinks = links.map(l => doTrim(trim, l))

      // --- Write the cropped links /w original links back into the row
      textParser.values(r)(associationColIdx) = Links.asString(trimmedLinks.flatten)
    }

    // --- Dump to console
    println(textParser.header.mkString("\n"))
    println(textParser.columns.mkString("\t"))
    // The run note is printed after the column row.
    println(s"# ${Instant.now} - Trimmed area measurements using top and bottom bounds of $topPercent% and $bottomPercent%")
    for (r <- textParser.rows.indices) {
      println(textParser.values(r).mkString("\t"))
    }

  }

}
