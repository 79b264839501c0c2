/*
 * Robolectric tests that drive the real MainActivity on a tall 411×1600 dp screen, with three
 * SOCKS servers stored before launch. A seed rule runs outside the compose rule, so confirm-remove
 * is on and the servers exist when the activity first loads. The tests cover removal with its
 * confirmation, the setting turned off while the screen is paused, country chips and search
 * narrowing the rows, selecting a row, and a long-press drag that reorders the list. Rows are
 * found by their remark texts. The results are checked in MMKV's stored server list, by polling
 * because the changes reach storage after the gesture returns.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The real MainActivity with three stored servers (stored before the activity starts): the remove
 * confirmation when pref_confirm_remove is on, also when changed while the screen is in the back,
 * the search field and country chips narrowing the rows, dragging a row, and selecting a row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainScreenUiTest {
    /**
     * Stores the setting and three servers with the same address and port, differing only in
     * remark.
     */
    private val seed = object : ExternalResource() {
        override fun before() {
            MmkvManager.encodeSettings("pref_confirm_remove", true)
            listOf("Frankfurt 1", "Frankfurt 2", "USA East").forEach { name ->
                MmkvManager.encodeServerConfig(
                    "",
                    ProfileItem(EConfigType.SOCKS, remarks = name, server = "127.0.0.1", serverPort = "1080")
                )
            }
        }
    }
    /**
     * Launches the real MainActivity only after the seed has run, through the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(compose)

    /**
     * Polls up to 10 seconds, since the rows appear only after the activity loads the stored
     * servers.
     */
    private fun waitForRow(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun removeAsksForConfirmationWhenTheSettingIsOn() {
        waitForRow("USA East")
        // The row's ⋮ button opens the share dialog, whose Remove asks before removing.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("USA East")), useUnmergedTree = true)
            .performClick()
        // Tapping Remove in the share dialog must show the question and leave all three servers
        // stored.
        compose.onNodeWithText(compose.activity.getString(R.string.mainui_remove)).performClick()

        val question = compose.activity.getString(R.string.mainui_confirm_remove_server, "USA East")
        compose.onNodeWithText(question).assertExists()
        assertEquals(3, MmkvManager.decodeServerList("").size)

        // The confirm button carries the same Remove label. Only after it is tapped does the
        // stored list drop to two and the row disappear.
        compose.onNodeWithText(compose.activity.getString(R.string.mainui_remove)).performClick()
        compose.waitUntil(10_000) { MmkvManager.decodeServerList("").size == 2 }
        compose.onNodeWithText(question).assertDoesNotExist()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("USA East").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun countryChipsAndSearchNarrowTheRows() {
        waitForRow("USA East")
        // Chips: All, 🇩🇪 DE and 🇺🇸 US
        compose.onNodeWithText("🇺🇸 US").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("USA East").assertExists()
        compose.onNodeWithText("Frankfurt 1").assertDoesNotExist()
        compose.onNodeWithText("Frankfurt 2").assertDoesNotExist()

        // Tapping the selected chip again shows every row
        compose.onNodeWithText("🇺🇸 US").performClick()
        // Deselecting the chip brings back the rows that were filtered out.
        waitForRow("Frankfurt 1")

        // The search icon opens the field. The field is then found as the only node that accepts
        // text input.
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.acc_search)).performClick()
        // The lowercase "frank" still matches both "Frankfurt" rows, and USA East drops out.
        compose.onNode(hasSetTextAction()).performTextInput("frank")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("USA East").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Frankfurt 1").assertExists()
        compose.onNodeWithText("Frankfurt 2").assertExists()
    }

    @Test
    fun tappingARowSelectsItAndTheHeaderShowsIt() {
        waitForRow("USA East")
        // Finds the guid of USA East by reading the stored remarks.
        val guid = MmkvManager.decodeServerList("").first { MmkvManager.decodeServerConfig(it)?.remarks == "USA East" }
        // Before the tap, the remark appears only once, in its own row.
        assertEquals(1, compose.onAllNodesWithText("USA East").fetchSemanticsNodes().size)
        compose.onNodeWithText("USA East").performClick()
        // The tap must store this guid as the selected server.
        compose.waitUntil(10_000) { MmkvManager.getSelectServer() == guid }
        // The header shows the selected server's name besides its row, and the row is marked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("USA East").fetchSemanticsNodes().size > 1 }
        val selected = compose.activity.getString(R.string.acc_selected_server)
        // Only the selected row carries the selected state description, so the Frankfurt 1 row
        // must not.
        compose.onNode(hasStateDescription(selected) and hasText("USA East")).assertExists()
        compose.onNode(hasStateDescription(selected) and hasText("Frankfurt 1")).assertDoesNotExist()
    }

    @Test
    fun confirmRemoveChangedElsewhereAppliesOnResume() {
        waitForRow("USA East")
        // As the settings screen does: the setting changes while the main screen is in the back.
        MmkvManager.encodeSettings("pref_confirm_remove", false)
        // Moving to STARTED and back to RESUMED pauses and resumes the activity, which is when the
        // changed setting is expected to be read again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Waits for the view model to drop confirmRemove. After that, a single Remove tap deletes
        // without a question.
        compose.waitUntil(10_000) { !vm.uiState.value.confirmRemove }
        compose.onNode(hasClickAction() and hasAnySibling(hasText("USA East")), useUnmergedTree = true)
            .performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.mainui_remove)).performClick()
        compose.waitUntil(10_000) { MmkvManager.decodeServerList("").size == 2 }
    }

    @Test
    fun longPressAndDragBelowTheSecondRowStoresTheNewOrder() {
        waitForRow("Frankfurt 2")
        // Destructures the three stored guids in their current order.
        val (first, second, third) = MmkvManager.decodeServerList("")
        // A long press: press down, advance time 100 ms past the long-press timeout, then make
        // eight moves of 20% of the row height, 160% in total, and release.
        compose.onNodeWithText("Frankfurt 1").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(8) { moveBy(Offset(0f, height * 0.2f)) }
            up()
        }
        // The first server leaves the top (two columns are the default, so it lands after the third).
        compose.waitUntil(10_000) {
            // The new first guid must be the former second, while the set of guids stays the same,
            // so only the order changed.
            MmkvManager.decodeServerList("").let { it.first() == second && it.toSet() == setOf(first, second, third) }
        }
    }
}
