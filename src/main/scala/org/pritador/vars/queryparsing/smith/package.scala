/*
 * Package clause for the empty smith package object below.
 */
package org.pritador.vars.queryparsing

package object smith {}
