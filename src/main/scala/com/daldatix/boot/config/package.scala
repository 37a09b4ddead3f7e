/*
 * Aliases Typesafe's Config, so that the rest of the code names it Configuration.
 */
package com.daldatix.boot

package object config {
  type Configuration = com.typesafe.config.Config
}
