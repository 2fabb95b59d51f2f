package org.pritador.vars.queryparsing

/**
 * An association. Its text form is `name | toConcept | value`.
 */
case class Link(name: String, toConcept: String, value: String) {

  override def toString: String = s"$name | $toConcept | $value"

}

object Links {

  // A ", " separates two links only where another `name | ` follows it; elsewhere it belongs to a
  // value.
  private val Separator = ", (?=[^,|]+ \\| )"

  /**
   * @param cell An Associations cell: links joined by `, `. A blank cell holds none.
   * @return The links in the cell's order
   * @throws IllegalArgumentException when a part is not `name | toConcept | value`
   */
  def from(cell: String): Seq[Link] =
    if (cell.trim.isEmpty) Nil
    else cell.split(Separator).toSeq.map(part => part.split(" \\| ", 3) match {
      case Array(name, toConcept, value) => Link(name, toConcept, value)
      case _ => throw new IllegalArgumentException(s"'$part' is not an association of the form 'name | toConcept | value'")
    })

  def asString(links: Seq[Link]): String = links.mkString(", ")

}

/**
 * The link names that the apps look for
 */
object Associations {
  val IDENTITY_REFERENCE = "identity-reference"
  val UPON = "upon"
  val HURL_S1 = "s1"
  val HURL_S2 = "s2"
  val HURL_HABITAT = "habitat"
  val HURL_MEGAHABITAT = "megahabitat"
}
