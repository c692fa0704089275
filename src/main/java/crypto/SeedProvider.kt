/*
 * Supplies a seed taken from the current System.nanoTime reading.
 */
package crypto

object SeedProvider {
    fun get(): Long = System.nanoTime()
}
