package com.daldatix.dataobjects.net

import org.apache.commons.net.util.SubnetUtils

/**
 * A range of IPv4 addresses in CIDR notation, e.g. 10.0.0.0/24.
 */
case class Subnet(cidr: String) {
  private val info = {
    val utils = new SubnetUtils(cidr)
    // Without this a /32 or /31 would hold no address at all.
    utils.setInclusiveHostCount(true)
    utils.getInfo
  }

  def getCidrSignature: String = info.getCidrSignature

  def contains(ip: String): Boolean = info.isInRange(ip)
}
