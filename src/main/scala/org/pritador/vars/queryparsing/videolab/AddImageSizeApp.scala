/*
 * Command-line tool that prints a VARS query results file with ImageWidth and ImageHeight columns
 * appended, filled by reading each row's image URL. The AddImageSizeApp class is a one-entry
 * cache: it remembers the last URL read and its dimensions, so consecutive rows sharing an image
 * read it only once. The companion's main echoes the header, a timestamp comment and the extended
 * column line, then streams each row, writing two empty cells when the URL is missing, malformed
 * or unreadable.
 */
package org.pritador.vars.queryparsing.videolab

import java.io.File
import java.net.URL
import java.time.Instant
import javax.imageio.ImageIO

import org.pritador.vars.queryparsing.TextParser

import scala.util.control.NonFatal

class AddImageSizeApp {

  private[this] var lastImage: URL = _
  private[this] var imageWidth: Int = -1
  private[this] var imageHeight: Int = -1

  private def getImageWidthAndHeight(image: URL): (Int, Int) = {
    if (lastImage != image) {
      // ImageIO.read returns null when no reader handles the data, so getWidth then throws to
      // main's catch; lastImage is left unchanged, so the next call for that URL retries the read.
      val img = ImageIO.read(image)
      imageWidth = img.getWidth
      imageHeight = img.getHeight
      // --- Only cache the image once its size was read
      lastImage = image
    }
    (imageWidth, imageHeight)
  }
}
object AddImageSizeApp {

  def main(args: Array[String]): Unit = {

    if (args.length != 1) {
      println(
      """
        | This program reads the image sizes and adds them to the data file.
        |
        | Usage:
        |   java -cp ../lib/*.jar org.pritador.vars.queryparsing.videolab.AddImageSizeApp [queryfile]
        |
        | Inputs:
        |   queryfile = The path to the VARS query results to process
        |
        | Output:
        |   The output is dumped to the console. It will be exactly the same as the original file except
        |   for the following:
        |     - A comment line is added to inform you that this program has been run on your data
        |     - Additional columns of "ImageWidth" and "ImageHeight" will be added with the image
        |       size for that row. The cells will be empty if no image is found or if the image can
        |       not be read.
        |
        | Example:
        |   add-image-size-app query.txt > query-with-image-sizes.txt
        |
      """.stripMargin
      )
      return
    }

    val source = new File(args(0))
    val textParser = new TextParser(source)

    val imageColIdx = textParser.columns.map(_.toUpperCase).indexOf("IMAGE")
    val imageSizer = new AddImageSizeApp()

    // --- Dump to console (file, whatever)
    println(textParser.header.mkString("\n"))
    println(s"# ${Instant.now} - Added ImageWidth and ImageHeight columns")
    println(textParser.columns.mkString("\t") + "\tImageWidth\tImageHeight")
    for (r <- textParser.rows.indices) {
      // --- Dump the row without a line break. We'll be appending values to it
      print(textParser.values(r).mkString("\t"))
      try {
        val url = new URL(textParser.values(r)(imageColIdx))
        val (width, height) = imageSizer.getImageWidthAndHeight(url)
        // --- Finish the row
        println(s"\t$width\t$height")
      }
      catch {
        // Prints the two empty trailing cells and the line break, so the row keeps the same column
        // count as the header.
        case NonFatal(e) =>
          println("\t\t")
      }

    }
  }

}
