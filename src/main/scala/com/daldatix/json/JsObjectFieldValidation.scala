package com.daldatix.json

import spray.json.{DeserializationException, JsObject, JsValue}

trait JsObjectFieldValidation {
  /**
   * Unlike getFields, a missing field fails with a DeserializationException that names it,
   * instead of returning a shorter Seq.
   */
  implicit class JsObjectWithFieldValidation(obj: JsObject) {
    def getFieldsWithValidation(fieldNames: String*): Seq[JsValue] = {
      val missing = fieldNames.filterNot(obj.fields.contains)
      if (missing.nonEmpty) throw DeserializationException(s"Missing fields: ${missing.mkString(", ")} in $obj")
      fieldNames.map(obj.fields)
    }
  }
}

object JsObjectFieldValidation extends JsObjectFieldValidation
