package com.daldatix.json

import java.io.{OutputStream, Reader, Writer}

/**
 * A wrapper object that contains "common" json-related helper methods.
 */
object Json {
  import org.json4s.{Reader => _, Writer => _, _}
  import org.json4s.jackson._

  /**
   * Encodes the given object as a json string.
   */
  def encode[T <: AnyRef : Manifest](obj: T)(implicit formats: Formats): String = Serialization.write(obj)(formats)

  /**
   * Encodes the given object as a json document and writes it to the given writer.
   */
  def encode[T <: AnyRef : Manifest, W <: Writer](writer: W, obj: T)(implicit formats: Formats): Unit = {
    Serialization.write(obj, writer)(formats)
  }

  /**
   * Encodes the given object as a json document and writes it to the given stream.
   * @param stream The stream to write the object to.
   * @param obj The object to write.
   * @param formats JSON formats.
   * @tparam T The type of the object.
   */
  def encode[T <: AnyRef : Manifest](stream: OutputStream, obj: T)(implicit formats: Formats): Unit = {
    // Jackson writes the bytes, encoding the text as UTF-8.
    Serialization.write(obj, stream)(formats)
  }

  /**
   * Decodes the given json string to an object of the given type.
   */
  def decode[T <: AnyRef : Manifest](json: String)(implicit formats: Formats): T = {
    // Parsing and extraction are separate steps. Malformed text and a document whose shape does
    // not fit T both throw, instead of yielding a partial object.
    JsonMethods.parse(json).extract[T](formats, manifest[T])
  }

  /**
   * Decodes the json read from the given reader to an object of the given type.
   */
  def decode[T <: AnyRef : Manifest](reader: Reader)(implicit formats: Formats): T =
    // Reads from the reader directly, so the caller does not first need the whole document as a
    // string.
    Serialization.read[T](ReaderInput(reader))(formats, manifest[T])

  /**
   * Parses the given json string and returns a [[org.json4s.JsonAST.JValue]] that can later be used
   * to extract a typed value.
   */
  def parse(json: String): JValue = JsonMethods.parse(json)
}
