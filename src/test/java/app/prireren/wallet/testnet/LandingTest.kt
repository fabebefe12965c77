/*
 * Checks that a first start with nothing set up shows the landing title and its two choices, and
 * that both of its drawables load.
 */
package app.prireren.wallet.testnet

import org.junit.Assert.assertNotNull
import org.junit.Test

class LandingTest : WalletTestBase() {
    @Test fun newInstallShowsLanding() {
        start()
        assertShows("Prireren Wallet", "Create wallet", "Restore from paper")
        assertNotNull(activity.getDrawable(R.drawable.vault))
        assertNotNull(activity.getDrawable(R.drawable.app_icon))
    }
}
