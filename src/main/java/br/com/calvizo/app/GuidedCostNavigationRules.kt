package br.com.calvizo.app

/**
 * Back-navigation rules for the guided cost pages.
 */
object GuidedCostNavigationRules {
    data class Step(val page: String, val fixedPage: Int = 0)

    /**
     * Returns the immediately preceding logical page from the current one,
     * or null when there is no earlier page.
     */
    fun back(page: String, fixedPage: Int, initialPage: String): Step? = when {
        /**
         * The analysis pages all return to the result page.
         */
        page == "breakdown" || page == "period" || page == "target" || page == "cash" ->
            Step("result")

        /**
         * A result reached through the wizard returns to its last input page.
         */
        page == "result" && initialPage != "result" ->
            Step("goals")

        page == "result" ->
            null // The result page opened directly has no earlier page.

        page == "fixed" && fixedPage > 0 ->
            Step("fixed", fixedPage - 1)

        page == "fixed" ->
            Step("start")

        /**
         * Back from maintenance lands on fixed subpage 2.
         */
        page == "maint" ->
            Step("fixed", 2)

        page == "tires" ->
            Step("maint")

        /**
         * Tires and fuel both go back to maintenance.
         */
        page == "fuel" ->
            Step("maint")

        page == "goals" ->
            Step("fuel")

        else -> null
    }
}
