/*
 * Runs the hurl apps on small query files and checks what they write or print. FetchPngsApp is
 * pointed at a local HTTP server that serves one PNG, and OrganizeSubstratesApp gets three rows
 * from two dives.
 */
package org.pritador.vars.queryparsing.hurl

import java.net.InetSocketAddress
import java.nio.file.Files

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import org.pritador.vars.queryparsing.TestFiles

class HurlAppsTest {

  @Test
  def fetchPngsSavesThePngBesideEachJpg(): Unit = {
    val png = Files.readAllBytes(TestFiles.png(4, 3).toPath)
    // Port 0 lets the system pick a free port, which is read back when the image URL is built.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/dive/", exchange => {
      // Only the raw, still-encoded path of the .png beside the .jpg gets the bytes. Any other
      // path gets a 404 with length -1, meaning no body.
      val ok = exchange.getRequestURI.getRawPath == "/dive/My%20Img.png"
      exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) png.length else -1)
      if (ok) exchange.getResponseBody.write(png)
      exchange.close()
    })
    server.start()
    // The server is stopped in finally, even when an assertion fails.
    try {
      val image = s"http://127.0.0.1:${server.getAddress.getPort}/dive/My%20Img.jpg"
      val target = Files.createTempDirectory("pngs").toFile
      // The second row's image "none" is expected to produce no file, so the target must hold
      // exactly one.
      val query = TestFiles.query("RovName\tDiveNumber\tImage", s"Ventana\t12\t$image", "Ventana\t13\tnone").getPath
      TestFiles.run(FetchPngsApp.main(Array(query, target.getPath)))
      // The expected name is RovName_DiveNumber_ followed by the file name, with %20 decoded to a
      // space and .jpg turned into .png.
      assertEquals(Seq("Ventana_12_My Img.png"), target.list().toSeq)
      assertArrayEquals(png, Files.readAllBytes(target.toPath.resolve("Ventana_12_My Img.png")))
      // A second run finds the PNG already there and keeps it.
      TestFiles.run(FetchPngsApp.main(Array(query, target.getPath)))
      assertArrayEquals(png, Files.readAllBytes(target.toPath.resolve("Ventana_12_My Img.png")))

      val noRov = TestFiles.query("DiveNumber\tImage", s"12\t$image").getPath
      // With no RovName column, the app is expected to throw rather than print.
      val e = assertThrows(classOf[IllegalArgumentException], () => FetchPngsApp.main(Array(noRov, target.getPath)))
      assertTrue(e.getMessage.contains("no ROVNAME column"))
    }
    finally server.stop(0)
  }

  @Test
  def organizeSubstratesSortsByDateAndCarriesMegahabitatWithinADive(): Unit = {
    val out = TestFiles.run(OrganizeSubstratesApp.main(Array(TestFiles.query(
      "ID\tRovName\tDiveNumber\tRecordedDate\tAssociations",
      "b\tVentana\t1\t2014-06-10 20:05:00\ts1 | mud | nil, s1 | sand | nil, upon | rock | nil",
      "a\tVentana\t1\t2014-06-10 20:00:00\tmegahabitat | slope | nil, habitat | reef | nil",
      "c\tVentana\t2\t2014-06-10 21:00:00\ts2 | mud | nil, s2 | sand | nil").getPath)))
    // The third printed line holds the column names, which end with the five added ones.
    assertEquals(Seq("S1", "S2", "UPON", "HABITAT", "MEGAHABITAT"), out(2).takeRight(5))
    // Rows come out in date order, a before b. Dive 1's megahabitat "slope" carries from a to b
    // but not to c in dive 2. b keeps only its first s1, while c's two s2 values are joined by a
    // comma.
    assertEquals(Seq(
      Seq("a", "", "", "", "reef", "slope"),
      Seq("b", "mud", "", "rock", "", "slope"),
      Seq("c", "", "mud,sand", "", "", "")), out.drop(3).map(r => r.head +: r.takeRight(5)))
  }

}
