// Stand-in for the outside library scilube (the canadian-grid Camera and Pixel): only the members
// that this project calls.
package scilube.view3d.canadiangrid

/**
 * A pinhole camera `height` above a flat bottom, tilted `theta` below the horizontal (pi/2 looks
 * straight down), with vertical view angle `alpha` and horizontal view angle `beta`, all radians.
 */
case class Camera(height: Double, alpha: Double, beta: Double, theta: Double)

object Camera {

  def fromRadians(height: Double, alpha: Double, beta: Double, theta: Double): Camera =
    Camera(height, alpha, beta, theta)

}

/**
 * The point on the bottom that pixel (x, y) of an image sees, in the units of the camera's height:
 * `xDistance` across the view and `yDistance` ahead of the point under the camera. x runs right
 * from the left edge, y down from the top edge. A pixel at or above the horizon gives NaN.
 */
class Pixel(camera: Camera, imageWidth: Int, imageHeight: Int, x: Double, y: Double) {

  private[this] val a = (2 * x / imageWidth - 1) * math.tan(camera.beta / 2)
  private[this] val b = (1 - 2 * y / imageHeight) * math.tan(camera.alpha / 2)
  private[this] val below = math.sin(camera.theta) - b * math.cos(camera.theta)
  private[this] val t = if (below > 0) camera.height / below else Double.NaN

  val xDistance: Double = a * t

  val yDistance: Double = (b * math.sin(camera.theta) + math.cos(camera.theta)) * t

}
