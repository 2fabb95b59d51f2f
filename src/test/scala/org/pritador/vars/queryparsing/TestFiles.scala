package org.pritador.vars.queryparsing

import java.awt.image.BufferedImage
import java.io.{ByteArrayOutputStream, File}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import javax.imageio.ImageIO

/**
 * Writes the small files that the tests read, and captures what an app prints.
 */
object TestFiles {

  def query(lines: String*): File = {
    val file = File.createTempFile("query", ".txt")
    file.deleteOnExit()
    Files.write(file.toPath, lines.mkString("\n").getBytes(StandardCharsets.UTF_8))
    file
  }

  def png(width: Int, height: Int): File = {
    val file = File.createTempFile("image", ".png")
    file.deleteOnExit()
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
    file
  }

  /**
   * @return The printed lines, each split into its tab-separated cells
   */
  def run(main: => Unit): Seq[Seq[String]] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main)
    out.toString("UTF-8").split("\n").toSeq.map(_.split("\t", -1).toSeq)
  }

}
