package io.fortunes.fortunes.views.activities

import io.fortunes.fortunes.models.Navigations

class RetrieveNavigationItemsHandler(activity: MainActivity) : (Navigations) -> Unit {
    private val myActivity = activity

    /**
     * Forwards the loaded navigation items to MainActivity to build its menus.
     */
    override fun invoke(result: Navigations) {
        myActivity.populateMenus(result)
    }
}
