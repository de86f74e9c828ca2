/*
 * Builds ParameterValues, either empty or from up to five arguments spread into the vararg
 * constructor.
 */
package params

import errors.DefinitionException

fun empty(): ParameterValues = ParameterValues()

fun of(vararg parameters: Any?): ParameterValues {
    // Six or more arguments throw DefinitionException; five or fewer pass through.
    if (parameters.size > 5) {
        throw DefinitionException("Can't build DefinitionParameters for more than 5 arguments")
    }
    return ParameterValues(*parameters)
}
