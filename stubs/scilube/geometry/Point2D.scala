// Stand-in for the outside library scilube (scilube.geometry.Point2D): only the members that this
// project calls.
package scilube.geometry

case class Point2D[A](x: A, y: A)
