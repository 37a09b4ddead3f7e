/*
 * Wraps the settings so that actors take a single environment value in their props.
 */
package com.daldatix.boot

import com.daldatix.boot.config.Configuration

case class Environment(config: Configuration)
