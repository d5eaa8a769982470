package expo.modules.emojiinput

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * One inline image as JS sends it. Position indexes the plain text; sizes and margins are in dp.
 */
class InlineImageRecord : Record {
  @Field var position: Int = 0
  @Field var uri: String = ""
  @Field var width: Double = 0.0
  @Field var height: Double = 0.0
  @Field var marginHorizontal: Double = 0.0
  @Field var marginVertical: Double = 0.0
  @Field var code: String = ""
}
