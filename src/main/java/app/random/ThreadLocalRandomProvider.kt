/*
 * Supplies the calling thread's ThreadLocalRandom, so each thread gets its own generator.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomProvider() {

    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
