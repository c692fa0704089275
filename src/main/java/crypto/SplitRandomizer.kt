package crypto

import kotlin.random.Random

object SplitRandomizer {
    /** A number in [0, bound) drawn from [seed]. */
    fun nextInt(seed: Long, bound: Int): Int = Random(seed).nextInt(bound)
}
