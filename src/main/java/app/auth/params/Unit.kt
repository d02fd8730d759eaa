package app.auth.params

/**
 * The type with only one value, the Unit object: the result of work that returns nothing useful,
 * and the parameter type of tasks that take none.
 */
object Unit {
    override fun toString() = "kotlin.Unit"
}
