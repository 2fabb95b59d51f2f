/*
 * Downloads the PNG image behind each JPG link in a tab-delimited VARS query file into a target
 * directory. extractPngURLs and urlToPath each return one optional entry per row, so entry r of
 * both belongs to row r. main hands a row to save only when both entries are present.
 */
package org.pritador.vars.queryparsing.hurl

import java.io.File
import java.net.URL
import java.nio.file.Files

import org.pritador.vars.queryparsing.{DataFrame, TextParser}

import scala.util.{Failure, Success, Try}

object FetchPngsApp {

  def main(args: Array[String]): Unit = {

    // Any argument count other than two prints usage and returns.
    if (args.size != 2) {
      println("""
        | This program fetchs the uncompressed PNG images from VARS and saves them to the
        | directory that you specify.
        |
        | Usage:
        |   java -cp ../lib/*.jar org.pritador.vars.queryparsing.hurl.FetchPngsApp [queryfile] [targetDir]
        |
        | Inputs:
        |   queryfile = The path to the VARS query results to process. The queryFile must have the
        |       following columns (case-insensitive) : IMAGE, ROVNAME, DIVENUMBER
        |   targetDir = The directory to save the PNG's into. The PNG files will be names following
        |       this convention: [ROVNAME]_[DIVENUMBER]_[PNGNAME].png
        |
        | Output:
        |   The JPG URL's in the query file will be converted to the corresponding PNG. The
        |   pngs will be dowloaded and saved into the directory that you have provided.
        |
        | Example:
        |   fetch-pngs-app query.txt pngdirectory
        |
      """.stripMargin)
      return

    }

    val source = new File(args(0))
    val targetDir = new File(args(1))
    val frame = new TextParser(source)
    val pngUrls = extractPngURLs(frame)
    val pngFiles = urlToPath(targetDir, frame, pngUrls)

    // Failed downloads are reported by save, and the loop goes on to the next row.
    frame.rows.indices.foreach(r => {
      pngUrls(r).foreach(url => {
        pngFiles(r).foreach(file => {
          save(url, file)
        })
      })
    })
  }

  def extractPngURLs(frame: DataFrame): Seq[Option[URL]] = {
    val imageColIdx = frame.columns.map(_.toUpperCase).indexOf("IMAGE")
    val jpgs = frame.column(imageColIdx)
    jpgs.indices.map(r => {
      val jpg = jpgs(r)
      val lowerJpg = jpg.toLowerCase()
      if (lowerJpg.startsWith("http") && lowerJpg.endsWith(".jpg")) {
        val png = jpg.dropRight(4) + ".png"
        Try(new URL(png)).toOption
      }
      else None
    })
  }

  def urlToPath(baseDir: File, frame: DataFrame, pngUrls: Seq[Option[URL]]): Seq[Option[File]] = {
    val rovColIdx = frame.columns.map(_.toUpperCase).indexOf("ROVNAME")
    val diveColIdx = frame.columns.map(_.toUpperCase).indexOf("DIVENUMBER")
    // A missing ROVNAME or DIVENUMBER column stops the run with IllegalArgumentException before
    // any download starts.
    require(rovColIdx > -1, "There was no ROVNAME column in the query file. Rerun the query to return the ROVNAME")
    require(diveColIdx > -1, "There was no DIVENUMBER column in the query file. Rerun the query to return the DIVENUMBER")
    pngUrls.indices.map(r => {
      val url = pngUrls(r)
      url match {
        case Some(u) =>
          // The name is built from the last path segment with %20 decoded to a space. For example,
          // ROVNAME rovA, DIVENUMBER 12 and .../img%201.png give rovA_12_img 1.png.
          val pngBasename = u.toExternalForm().replace("%20", " ").split("/").last
          val pngName = frame(r, rovColIdx) + "_" + frame(r, diveColIdx) + "_" + pngBasename
          Option(new File(baseDir, pngName))
        case None => None
      }
    })
  }

  def save(url: URL, target: File): Unit = {
    print("Copying " + url + " to " + target)
    // A file that was there before this copy is kept when the copy fails.
    val existed = target.exists()
    val t = Try {
      val in = url.openStream()
      val parent = target.getParentFile
      if (!parent.exists()) {
        parent.mkdirs()
      }
      // Files.copy without options throws if the target already exists, so an existing file is
      // never overwritten: that copy fails and the file is kept.
      try Files.copy(in, target.toPath)
      finally in.close()
    }
    t match {
      case Success(s) =>
        print(" ... DONE\n")
      case Failure(e) =>
        println(" ... FAILED: " + e)
        // Only a partial file that this call created is deleted.
        if (!existed && target.exists()) {
          target.delete()
        }
    }
  }

}
