// Stand-in for the outside library vcr4j (org.pritador.vcr4j.time.Timecode): only the members
// that this project calls.
package org.pritador.vcr4j.time

import scala.util.Try

/**
 * A timecode written `HH:MM:SS:FF`, with the frame rate that its frames count in.
 */
class Timecode(text: String, frameRate: Double) {

  def this(text: String) = this(text, Double.NaN)

  private[this] val fields = text.split(":").toSeq.map(f => Try(f.toInt).toOption)

  def getFrameRate: Double = frameRate

  def isComplete: Boolean = fields.size == 4 && fields.forall(_.isDefined) && frameRate > 0

  def getSeconds: Double = {
    val Seq(hours, minutes, seconds, frames) = fields.map(_.get)
    hours * 3600D + minutes * 60 + seconds + frames / frameRate
  }

  override def toString: String = text

}
