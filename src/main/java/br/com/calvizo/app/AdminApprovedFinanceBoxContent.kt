/*
 * Renders a finance entry's status badge next to four icon shortcuts that open a user on a chosen
 * tab. The constructor captures every input, and invoke reads the available width from the
 * enclosing BoxWithConstraints to choose a stacked or side-by-side layout. Both layouts call badge
 * and shortcuts with the same arguments. The only mutable state is selected, which each shortcut
 * writes before calling onOpenUser.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * invoke needs a BoxWithConstraintsScope, so an instance can only be rendered from inside a
 * BoxWithConstraints content lambda.
 */
internal class AdminApprovedFinanceBoxContent(
    private val item: JSONObject,
    private val mint: Color,
    private val green: Color,
    private val id: String,
    private val selected: MutableState<String>,
    private val onOpenUser: (String, String) -> Unit,
    private val uid: String,
    private val canOpen: Boolean,
    private val muted: Color
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Stack badge and shortcuts vertically on narrow boxes or large font scales
        val narrow = boxScope.maxWidth < 250.dp || LocalDensity.current.fontScale > 1.25f
        // For example, a maxWidth of 240.dp gives a Column, as does 300.dp at fontScale 1.3, while
        // 300.dp at fontScale 1.0 gives a Row.
        if (narrow) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                badge(
                    item = item,
                    mint = mint,
                    green = green
                )
                shortcuts(
                    id = id,
                    selected = selected,
                    onOpenUser = onOpenUser,
                    uid = uid,
                    canOpen = canOpen,
                    muted = muted
                )
            }
        } else {
            // The Row fills the width and uses SpaceBetween, so the badge sits at the left edge
            // and the shortcuts sit at the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                badge(
                    item = item,
                    mint = mint,
                    green = green
                )
                shortcuts(
                    id = id,
                    selected = selected,
                    onOpenUser = onOpenUser,
                    uid = uid,
                    canOpen = canOpen,
                    muted = muted
                )
            }
        }
    }

    @Composable
    private fun badge(item: JSONObject, mint: Color, green: Color) {
        // The badge text comes from AdminFinanceRules.label, and state only chooses the colours.
        val state = AdminFinanceRules.state(item)
        // Only the states "pending" and "other" get the amber background and dark amber text.
        // Every other state uses mint and green.
        val warning = setOf("pending", "other").contains(state)
        Text(
            text = AdminFinanceRules.label(item),
            modifier = Modifier
                .background(if (warning) Color(0xFFFFF3DB) else mint, RoundedCornerShape(5.dp))
                .padding(horizontal = 7.dp, vertical = 5.dp),
            color = if (warning) Color(0xFF925D00) else green,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun shortcuts(
        id: String,
        selected: MutableState<String>,
        onOpenUser: (String, String) -> Unit,
        uid: String,
        canOpen: Boolean,
        muted: Color
    ) {
        // FlowRow wraps buttons onto a new line when the four 36.dp buttons, 144.dp in total,
        // don't fit the width. Zero spacing keeps the buttons touching.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            // Each Triple holds the tab key passed to onOpenUser, the label used as
            // contentDescription, and the icon. The remember keys include tab, so each button
            // keeps its own lambda, and a change to selected, id, onOpenUser or uid rebuilds it.
            listOf(
                Triple("account", "Conta", Icons.Outlined.Badge),
                Triple("payments", "Pagamentos", Icons.Outlined.CreditCard),
                Triple("access", "Acessos", Icons.Outlined.Key),
                Triple("vouchers", "Vouchers", Icons.Outlined.ConfirmationNumber)
            ).forEach { (tab, label, icon) ->
                val onClick = remember(selected, id, onOpenUser, uid, tab) {
                    {
                        // selected holds this id before onOpenUser runs, so code reading selected
                        // during the callback already sees the new value.
                        selected.value = id
                        onOpenUser(uid, tab)
                    }
                }
                // When canOpen is false, the button ignores clicks and its icon is tinted muted.
                // The test tag for id "42" on the payments tab is "finance-42-payments".
                IconButton(
                    onClick = onClick,
                    modifier = Modifier.size(36.dp).testTag("finance-$id-$tab"),
                    enabled = canOpen
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        tint = if (canOpen) LocalContentColor.current else muted
                    )
                }
            }
        }
    }
}
