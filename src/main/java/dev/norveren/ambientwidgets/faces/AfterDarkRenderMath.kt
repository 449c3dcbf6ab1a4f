/*
 * Shared numeric helpers for the faces: values wrapped or folded into the 0..1 range, seeded
 * pseudo-random numbers and an upper-case date line. Every member is stateless, so calls can be
 * made in any order and from any face.
 */
package dev.norveren.ambientwidgets.faces

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

object AfterDarkRenderMath {
  const val TAU = PI * 2

  fun fract(v: Double): Double = v - floor(v)

  fun hash(n: Double): Double = fract(sin(n * 12.9898 + 78.233) * 43758.5453)

  /**
   * Scrambles the seed with mix64, keeps the top 53 bits and divides by 2^53, so the result lies
   * in [0, 1) and equal seeds always give equal values.
   */
  fun unit(seed: Long): Double {
    val mixed = mix64(seed)
    return (mixed ushr 11).toDouble() / (1L shl 53).toDouble()
  }

  fun fraction(date: Date): Double = (date.time % 1000).toDouble() / 1000.0

  fun dateLine(date: Date, env: FaceEnvironment): String {
    val formatter = SimpleDateFormat("EEE dd MMM yyyy", Locale.US).apply {
      timeZone = if (env.useUTC) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
    }
    return formatter.format(date).uppercase(Locale.US)
  }

  /**
   * Triangle wave with period 2. A negative remainder is first shifted up, so -0.25 becomes 1.75
   * and folds to 0.25, while 1.5 folds to 0.5.
   */
  fun fold(value: Double): Double {
    var mod = value % 2.0
    if (mod < 0.0) mod += 2.0
    return if (mod > 1.0) 2 - mod else mod
  }

  fun mix64(seed: Long): Long {
    var z = seed + -0x61c8864680b583ebL
    z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
    z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
    return z xor (z ushr 31)
  }
}
