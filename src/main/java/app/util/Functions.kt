/*
 * Shared function objects that callers reuse instead of creating new lambdas.
 */
package app.util

private val identityFunction: (Any?) -> Any? = { it }

private val alwaysTrueFunction: (Any?) -> Boolean = { true }

private val nullFunction: (Any?) -> Nothing? = { null }

private val noOpFunction: (Any?) -> Unit = { }

private val noOpFunction2: (Any?, Any?) -> Unit = { _, _ -> }

private val noOpFunction3: (Any?, Any?, Any?) -> Unit = { _, _, _ -> }

/**
 * The cast works for any T because the lambda never reads its argument.
 */
fun <T> alwaysTrue(): (T) -> Boolean {
    return alwaysTrueFunction as (T) -> Boolean
}

fun getNoOp3(): (Any?, Any?, Any?) -> Unit {
    return noOpFunction3
}
