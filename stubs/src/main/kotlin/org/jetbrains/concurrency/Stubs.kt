// Plain stand-in for this host package.
package org.jetbrains.concurrency

import com.intellij.util.Function
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface Promise<T> {
  fun <R> then(done: Function<in T, out R>): Promise<R>

  /** Waits for the result; throws the promise's error, or on time-out. */
  fun blockingGet(millis: Long): T?
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  /** The first settlement wins; later ones are ignored. */
  fun setResult(result: T?) { future.complete(result) }
  fun setError(message: String?) { future.completeExceptionally(RuntimeException(message)) }

  override fun <R> then(done: Function<in T, out R>): Promise<R> {
    val promise = AsyncPromise<R>()
    future.whenComplete { result, error ->
      if (error != null) promise.setError(error.message)
      else try { promise.setResult(done.`fun`(result)) } catch (e: Exception) { promise.setError(e.toString()) }
    }
    return promise
  }

  override fun blockingGet(millis: Long): T? = future.get(millis, TimeUnit.MILLISECONDS)
}

object Promises {
  fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().apply { setResult(result) }
}
