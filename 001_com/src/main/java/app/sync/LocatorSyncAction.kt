/*
 * Wraps a repository sync of one locator request as a suspending callable action.
 */
package app.sync

import interceptor.LocatorRepository
import syncdata.LocatorRequest
import syncdata.LocatorResult

class LocatorSyncAction(private val repository: LocatorRepository, private val locator: LocatorRequest) {

	suspend operator fun invoke(): LocatorResult = repository.sync(locator)

}
