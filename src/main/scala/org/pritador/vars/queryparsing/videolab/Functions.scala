package org.pritador.vars.queryparsing.videolab

import org.pritador.vars.queryparsing.{Associations, DataFrame, Links}

object Functions {

    /**
      * Extracts a PlatformName + DiveNumber + Concept + IdentityReference from a query. These
      * strings are a unique identifier and can be used to find duplicates
      *
      * @param frame The dataframe to extract identifiers from
      * @return The list of identifiers
      */
    def toIdentityReferences(frame: DataFrame): Seq[String] = {
        val associationColIdx = frame.columns.map(_.toUpperCase).indexOf("ASSOCIATIONS")
        val diveColIdx = frame.columns.map(_.toUpperCase).indexOf("DIVENUMBER")
        val platformColIdx = frame.columns.map(_.toUpperCase).indexOf("ROVNAME")
        val obsIdColIdx = frame.columns.map(_.toUpperCase()).indexOf("OBSERVATIONID_FK")
        val nameColIdx = frame.columns.map(_.toUpperCase()).indexOf("CONCEPTNAME")
        // Checked before any row is read, so a missing column fails with IllegalArgumentException
        // instead of a partial result.
        require(associationColIdx > -1, "Unable to find 'Associations' column")
        require(diveColIdx > -1, "Unable to find 'DiveNumber' column")
        require(platformColIdx > -1, "Unable to find 'RovName' column")
        require(obsIdColIdx > -1, "Unable to find 'OBSERVATIONID_FK' column")
        require(nameColIdx > -1, "Unable to find 'ConceptName' column")

        for (row <- frame.rows.indices) yield {
            // Parse errors are not caught here, so one malformed associations field aborts the
            // whole call.
            val links = Links.from(frame.values(row)(associationColIdx))
            val identityReferences = links
                .filter(a => Associations.IDENTITY_REFERENCE.equalsIgnoreCase(a.name))
                .map(_.value)
            // With no identity-reference, the observation id is the key, so the row only matches
            // rows with that same id. Otherwise only the first identity-reference is used, e.g.
            // "Ventana-1234-Aegina-7".
            if (identityReferences.isEmpty) frame(row, obsIdColIdx)
            else s"${frame(row, platformColIdx)}-${frame(row, diveColIdx)}-${frame(row, nameColIdx)}-${identityReferences.head}"
        }
    }

}
