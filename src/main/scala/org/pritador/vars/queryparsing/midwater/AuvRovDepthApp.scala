/*
 * Parses the ROV and AUV files named by the first two arguments and gathers their concept names.
 */
package org.pritador.vars.queryparsing.midwater

import java.io.File

import org.pritador.vars.queryparsing.{DataFrame, TextParser}

class AuvRovDepthApp {

  def main(args: Array[String]): Unit = {

    val rov = new TextParser(new File(args(0)))

    val auv = new TextParser(new File(args(1)))

    // Each name appears once, even if present in both files.
    val concepts = (auv.column("ConceptName").distinct ++ rov.column("ConceptName").distinct).distinct.sorted
    
  }

  def processConcept(concept: String, rov: DataFrame, auv: DataFrame): Unit = {

  }

}
