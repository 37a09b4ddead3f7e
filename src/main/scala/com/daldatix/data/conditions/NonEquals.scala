package com.daldatix.data.conditions

/**
  * Specifies a constraint for not having the specific key-value pair on the sub-set of devices to be returned.
  * @param key Name of the tag.
  * @param value Value of the tag.
  */
case class NonEquals(key: String, value: String) extends TagsStoreCondition
