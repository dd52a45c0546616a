/*
 * Base class for lambdas: fixes arity at construction and renders through Kotlin's
 * lambda-to-string helper.
 */
package reflect

import java.io.Serializable

abstract class LambdaBase<out R>(final override val arity: Int) : ArityFunction<R>, kotlin.jvm.internal.FunctionBase<R>, Serializable {
    final override fun toString(): String =
        kotlin.jvm.internal.Reflection.renderLambdaToString(this)
}
