/*
 * Chains asynchronous steps, each run on the Looper thread that built its Promise. postResult
 * passes a value through the mapper set by thenApply, acceptWith or flatMap and posts the output
 * to the next promise, while deliver hands a value to the consumer, or down the next links when no
 * consumer is set. Each setter replaces the earlier mapper, and only flatMap creates a next link.
 */
package async

import android.os.Handler
import java.util.concurrent.Future

open class Promise<T> {

    interface ResultConsumer<T> {
        fun accept(value: T)
    }

    interface ValueConsumer {
        fun accept(value: Any?)
    }

    private val handler: Handler = Handler()
    private var mapper: ((Any?) -> Any?)? = null
    private var consumer: ((Any?) -> Unit)? = null
    private var next: Promise<*>? = null
    private var future: Future<*>? = null

    fun cancel(): Boolean? {
        return this.future?.cancel(true)
    }

    fun setConsumer(consumer: (Any?) -> Unit) {
        this.consumer = consumer
    }

    fun setCallback(callback: ValueConsumer) {
        this.consumer = { o -> callback.accept(o) }
    }

    fun acceptWith(consumer: ResultConsumer<T>): Promise<T> {
        this.mapper = { o -> consumer.accept(o as T)}
        return this
    }

    fun thenApply(function: (T) -> Unit): Promise<T> {
        this.mapper = { o -> function(o as T)}
        return this
    }

    fun getFuture(): Future<*>? {
        return this.future
    }

    fun deliver(value: Any?): Promise<T> {
        handler.post { dispatch(this, value) }
        return this
    }

    fun postResult(result: T): Promise<T> {
        handler.post { mapAndForward(this, result) }
        return this
    }

    fun setFuture(future: Future<*>?) {
        this.future = future
    }

    fun <TN> flatMap(function: (T) -> Promise<TN>): Promise<TN> {
        this.mapper = { o -> function(o as T)}
        var promise = Promise<TN>()
        this.next = promise
        return promise
    }

    companion object PromiseFactory {
        fun <TN> create(function: () -> Promise<TN>): Promise<TN> {
            return function()
        }

        private fun dispatch(promise: Promise<*>, result: Any?) {
            // The elvis branch runs only when consumer is null, because invoke returns non-null
            // Unit; e.g. with A linked to B and only B's consumer set, A.deliver(x) reaches B's
            // consumer.
            promise.consumer?.invoke(result) ?: promise.next?.deliver(result)
        }

        private fun mapAndForward(promise: Promise<*>, result: Any?) {
            var mapped = promise.mapper?.invoke(result)

            // When the mapper returns a Promise, the next promise's mapper, consumer and successor
            // move onto it, so the chain resumes once that nested promise posts its own result.
            if (mapped is Promise<*>)
            {
                var next = promise.next
                var nested = mapped

                // Bind any nested promise to this promise's next callback
                nested.mapper = next?.mapper
                nested.consumer = next?.consumer
                nested.next = next?.next
            } else {
                (promise.next as Promise<Any?>?)?.postResult(mapped)
            }
        }
    }

}
