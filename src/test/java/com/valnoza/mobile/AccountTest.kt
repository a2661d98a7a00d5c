/*
 * Drives the app's account screens under Robolectric through Compose test helpers, covering
 * registration with email verification, sign-out and sign-in, password reset, profile and password
 * changes, membership display and download settings. Each test launches the app inside use, so the
 * app is closed when the block ends. Tests use TestHost.api to seed users, fetch mailed codes and
 * inspect stored plans. Several tests first submit a bad value and wait for its error text, then
 * submit the good value, so both paths run on the same screen. After each sign-out,
 * SecureTokenStore is checked to confirm the token is gone.
 */
package com.valnoza.mobile

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Reads TestHost.api as each test instance is built, before the compose rule field is
     * initialised, so whatever its first access sets up exists before any launch.
     */
    init { TestHost.api }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * nanoTime makes the address differ for each test instance, so an account one test registers
     * does not collide with another's entry in TestHost.api.users.
     */
    private val email = "reader${System.nanoTime()}@mail.example"

    /**
     * Opens the sign-in screen from the Profile tab and waits for its title, so the following
     * typing lands on that form.
     */
    private fun openSignIn() {
        compose.tap("Profile")
        compose.tap("Sign in / Register")
        compose.waitForText("Sign in to ValnoZa")
    }

    /**
     * Uses the per-instance email, so it signs in only to an account this test registered or
     * seeded.
     */
    private fun signIn(password: String) {
        compose.type("Email", email)
        compose.type("Password", password)
        compose.tap("Sign in")
    }

    @Test
    fun registerVerifySignOutAndSignInAgain() {
        launchApp().use {
            openSignIn()
            compose.tap("Create an account")
            compose.type("Email", email)
            compose.type("Password", "secret123")
            // The confirmation differs by one character, which triggers the mismatch message
            // before the real registration.
            compose.type("Confirm password", "secret124")
            compose.tap("Register")
            compose.waitForText("Passwords do not match")
            compose.type("Confirm password", "secret123")
            compose.tap("Register")
            compose.waitForText("A code was sent to your email")
            // An all-zero code is entered first to reach the rejection message; the real code is
            // entered next.
            compose.type("6-digit code", "000000")
            compose.tap("Verify")
            compose.waitForText("The code is wrong or has expired")
            compose.type("6-digit code", TestHost.api.lastCode(email)!!)
            compose.tap("Verify")
            compose.waitForText("Email verified")
            // Once verified, the verify prompt must no longer be on screen.
            assertTrue("Verify email" !in compose.screenTexts())
            compose.tap("Sign out")
            compose.waitForText("Signed out")
            // Sign-out must leave no stored token.
            assertNull(SecureTokenStore(context).read())
            openSignIn()
            signIn("wrong1234")
            compose.waitForText("Incorrect email or password")
            signIn("secret123")
            compose.waitForText("Account signed in")
        }
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        // Seeds an already verified user with a known password, so the reset flow starts without
        // registration.
        TestHost.api.users[email] = com.valnoza.stub.ApiStandIn.User(email, "oldpass123").apply { verifiedAt = "2026-01-01T00:00:00Z" }
        launchApp().use {
            openSignIn()
            compose.tap("Forgot password")
            compose.type("Email", email)
            compose.tap("Send reset code")
            compose.waitForText("If the email is registered")
            compose.type("6-digit code", TestHost.api.lastCode(email)!!)
            compose.type("New password", "short")
            compose.type("Confirm password", "short")
            // Two nodes carry the text Reset password, and the click goes to the second one, index
            // 1.
            compose.onAllNodesWithText("Reset password")[1].performClick()
            // Five characters is below the 8 to 16 range that the message states, so the reset is
            // refused.
            compose.waitForText("Use 8–16 characters with letters and numbers")
            compose.type("New password", "newpass123")
            compose.type("Confirm password", "newpass123")
            compose.onAllNodesWithText("Reset password")[1].performClick()
            compose.waitForText("Password reset. Please sign in.")
            signIn("newpass123")
            compose.waitForText("Account signed in")
        }
    }

    @Test
    fun nicknameStaysAfterRestartAndPasswordChangeSignsOut() {
        // TestHost.signIn returns the signed-in user's email, which is typed in again after the
        // password change.
        val user = TestHost.signIn()
        launchApp().use {
            compose.tap("Profile")
            compose.tap("Account & security")
            compose.type("Nickname", "Mei")
            compose.tap("Save profile")
            compose.waitForText("Profile saved")
        }
        // The second launch checks that the nickname saved in the first launch persists across a
        // restart.
        launchApp().use {
            compose.tap("Profile")
            compose.waitForText("Free plan")
            compose.tap("Account & security")
            assertTrue("Mei" in compose.screenTexts())
            compose.type("Current password", "secret123")
            compose.type("New password", "better123")
            compose.type("Confirm new password", "better123")
            // The button is scrolled into view before the click; index 1 again selects the second
            // node with that text.
            compose.scrollTo("Change password")
            compose.onAllNodesWithText("Change password")[1].performClick()
            compose.waitForText("Password changed. Please sign in again.")
            // Changing the password signs out, and the sign-in form is shown directly, so
            // credentials are typed without opening Profile.
            assertNull(SecureTokenStore(context).read())
            compose.type("Email", user)
            compose.type("Password", "better123")
            compose.tap("Sign in")
            compose.waitForText("Account signed in")
        }
    }

    @Test
    fun unverifiedAccountVerifiesFromAccountAndSecurity() {
        val user = TestHost.signIn(verified = false)
        launchApp().use {
            compose.tap("Profile")
            compose.waitForText("Verify email")
            compose.tap("Account & security")
            compose.tap("Send code")
            compose.waitForText("A code was sent to your email")
            // The leading space checks that the code field accepts input padded with whitespace.
            compose.type("6-digit code", " " + TestHost.api.lastCode(user)!!)
            compose.tap("Verify")
            compose.waitForText("Email verified")
        }
    }

    @Test
    fun membershipShowsTheFreePlanRefreshesAndPurchaseLeavesItUnpaid() {
        val user = TestHost.signIn()
        launchApp().use {
            compose.tap("Profile")
            compose.waitForText("Analyses today")
            // A fresh signed-in user is expected to show the free plan's daily count, quality cap
            // and lack of expiry.
            assertTrue(compose.screenTexts().containsAll(listOf("Analyses today 0 / 10", "Max quality 720P", "Valid until No expiration")))
            compose.tap("Refresh membership")
            compose.waitForText("Plan information refreshed")
            compose.tap("Purchase / renew plan")
            // Purchase cannot open its destination here, and the stored plan must stay free
            // afterward.
            compose.waitForText("Could not open the plan center")
            assertEquals("free", TestHost.api.users.getValue(user).plan.code)
        }
    }

    @Test
    fun downloadSettingsOpenFromProfileWithTheQualityChoice() {
        TestHost.signIn()
        launchApp().use {
            compose.tap("Profile")
            compose.tap("Save location")
            compose.waitForText("1080P")
            compose.tap("1080P")
            assertTrue(compose.screenTexts().containsAll(listOf("Download settings", "720P", "原画质", "Sign out")))
        }
    }
}
