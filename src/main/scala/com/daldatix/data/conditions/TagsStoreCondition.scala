package com.daldatix.data.conditions

/**
 * A constraint on the tags of the devices to select.
 */
trait TagsStoreCondition
