package reflect

import java.io.Serializable

abstract class LambdaBase<out R>(final override val arity: Int) : ArityFunction<R>, Serializable {
    /**
     * Final, so every subclass renders through renderLambdaToString instead of a default object
     * string.
     */
    final override fun toString(): String =
        renderLambdaToString(this)
}
