package com.lorvoro.lib.epdcommon

/**
 * A value that arrives later, or an error in its place. The product details pages chain their
 * cloud requests with it: firstly starts the chain, then starts the next request with the value
 * that came, done takes the last value and catch_ the first error (null when a step only stopped
 * the chain). A promise settles once; callbacks added afterwards run at once, on the caller's
 * thread, and those added before run on the thread that settles it.
 */
class Promise<T> {
    private var settled = false
    private var rejected = false
    private var value: T? = null
    private var error: Any? = null
    private val valueConsumers = ArrayList<(T?) -> Unit>()
    private val errorConsumers = ArrayList<(Any?) -> Unit>()

    fun resolve(value: T?) {
        if (settled) return
        settled = true
        this.value = value
        valueConsumers.forEach { it(value) }
        valueConsumers.clear()
        errorConsumers.clear()
    }

    fun reject(error: Any?) {
        if (settled) return
        settled = true
        rejected = true
        this.error = error
        errorConsumers.forEach { it(error) }
        valueConsumers.clear()
        errorConsumers.clear()
    }

    /** The promise of the next step, which starts with this one's value; an error skips the step. */
    fun <N> then(next: (T?) -> Promise<N>): Promise<N> {
        val result = Promise<N>()
        whenSettled({ v ->
            val step = try {
                next(v)
            } catch (e: RuntimeException) {
                result.reject(e)
                null
            }
            step?.done { result.resolve(it) }?.catch_ { result.reject(it) }
        }, { result.reject(it) })
        return result
    }

    fun done(consumer: (T?) -> Unit): Promise<T> {
        whenSettled(consumer, {})
        return this
    }

    fun catch_(consumer: (Any?) -> Unit): Promise<T> {
        whenSettled({}, consumer)
        return this
    }

    private fun whenSettled(onValue: (T?) -> Unit, onError: (Any?) -> Unit) {
        when {
            !settled -> {
                valueConsumers.add(onValue)
                errorConsumers.add(onError)
            }
            rejected -> onError(error)
            else -> onValue(value)
        }
    }

    companion object {
        @JvmStatic
        fun <T> firstly(start: () -> Promise<T>): Promise<T> = start()
    }
}
