/*
 * Clips an AreaMeasurement's outline to a fixed boundary, dropping results that can no longer form
 * a polygon.
 */
package org.pritador.vars.queryparsing.smith

import java.awt.Polygon
import java.awt.geom.Area

import org.pritador.vars.queryparsing.AreaMeasurement
import scilube.geometry.Point2D

/**
  *
  * @param bounds The boundary to trim the AreaMeasurements to (anything outside it is thrown away)
  */
class TrimAreaMeasurementFn(val bounds: Iterable[Point2D[Int]]) extends Function1[AreaMeasurement, Option[AreaMeasurement]] {

  override def apply(areaMeasurement: AreaMeasurement): Option[AreaMeasurement] = {

    val polygon = Functions.areaMeasurementToPolygon(areaMeasurement)
    val area = new Area(polygon)

    // Trim the area
    area.intersect(acceptableArea)
    val trimmedPolygon = Functions.areaToPolygon(area)
    // Fewer than three vertices cannot enclose any area, so such trims become None.
    if (trimmedPolygon.npoints >= 3) {
      Option(Functions.polygonToAreaMeasurement(trimmedPolygon, areaMeasurement.comment))
    }
    else None
  }


  /**
   * Built once when the instance is constructed, so every apply reuses the same boundary area.
   */
  val acceptableArea: Area = {
    val polygon = new Polygon
    bounds.foreach(p => polygon.addPoint(p.x, p.y))
    new Area(polygon)
  }
}
