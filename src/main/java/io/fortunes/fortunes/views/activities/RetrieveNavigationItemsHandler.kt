/*
 * Forwards each Navigations result unchanged to MainActivity's populateMenus and keeps no state of
 * its own.
 */
package io.fortunes.fortunes.views.activities

import io.fortunes.fortunes.models.Navigations

class RetrieveNavigationItemsHandler(private val activity: MainActivity) : (Navigations) -> Unit {

    override fun invoke(result: Navigations) {
        activity.populateMenus(result)
    }
}
