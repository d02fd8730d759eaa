/*
 * Exposes FlowCollector.emit as a plain three-argument function of collector, value and
 * continuation.
 */
package app.coroutines

import kotlinx.coroutines.flow.FlowCollector

import kotlin.coroutines.Continuation

val emitFunction = FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
