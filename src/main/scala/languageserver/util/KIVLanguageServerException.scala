/*
 * Exception carrying an optional message and an optional chained cause.
 */
package languageserver.util

case class KIVLanguageServerException(msg: String = "", chainedException: Throwable = null)
  extends Exception(msg, chainedException)
