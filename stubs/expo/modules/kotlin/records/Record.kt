// Stand-in for the React Native host's Expo module core, which can't run here: only what this
// module calls.
package expo.modules.kotlin.records

/** A structure that JS hands to native code, its members marked with [Field]. */
interface Record

annotation class Field
