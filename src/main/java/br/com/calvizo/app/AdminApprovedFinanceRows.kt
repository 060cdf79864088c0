/*
 * Draws one page of approved finance entries, each a JSON object, as a selectable and expandable
 * list inside the caller's column. A summary row of counts and the page total comes first, then
 * either an empty-page message or one row per entry. Two shared string states link the rows:
 * selected holds the id of the last clicked row, and expanded holds the id of the one open row, or
 * an empty string when none is open. Clicking a row writes both states, and the next recomposition
 * redraws the highlight, chevron and details block from them. Per-entry detail content comes from
 * the details lambda and from AdminApprovedFinanceBoxContent.
 */
package br.com.calvizo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The caller owns selected and expanded, so the selection and the open row can outlive this object
 * and be read elsewhere. While busy is true, row clicks and the user-opening permission passed
 * down are both turned off.
 */
internal class AdminApprovedFinanceRows(
    private val visible: List<JSONObject>,
    private val edge: Color,
    private val muted: Color,
    private val busy: Boolean,
    private val mint: Color,
    private val selected: MutableState<String>,
    private val green: Color,
    private val expanded: MutableState<String>,
    private val ink: Color,
    private val onOpenUser: (String, String) -> Unit,
    private val details: @Composable ColumnScope.(JSONObject) -> Unit
) {
    /**
     * This runs as an extension of the caller's ColumnScope, so everything it emits stacks in the
     * caller's column and can use Column-only modifiers such as weight.
     */
    @Composable
    operator fun invoke(contentScope: ColumnScope) {
        contentScope.run {
            // The total uses optLong, so an entry with no amount_cents adds 0: amounts 1500, 2500
            // and one missing give 4000 cents.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Page counts: entries, manual ones and the page total.
                listOf(
                    "${visible.size} lançamento(s)",
                    "${visible.count { admText(it, "source") == "manual" }} manual(is)",
                    AdminRules.money(visible.sumOf { it.optLong("amount_cents") }),
                ).forEach { Text(it, color = muted, fontSize = 11.sp) }
            }
            // The summary row is still drawn on an empty page, showing zero entries, zero manual
            // and a zero total above this message.
            if (visible.isEmpty()) {
                HorizontalDivider(
                    color = edge
                )
                Text(
                    text = "Nenhum lançamento nesta página para a situação escolhida.",
                    modifier = Modifier.padding(14.dp),
                    fontSize = 12.sp
                )
            }
            // Rows are keyed only by the id field, so entries sharing an id highlight, expand and
            // collapse together and get the same test tags.
            visible.forEach { item ->
                val id = admText(item, "id")
                val isSelected = selected.value == id
                val userId = admText(item, "user_id")
                // The user link needs both a user id that AdminRules.validId accepts and no
                // operation in progress; without a usable user id the link stays off even when
                // idle.
                val allowDetails = AdminRules.validId(userId) && !busy
                HorizontalDivider(color = edge)
                // The highlight tint is mint at 35% alpha, so the row text stays readable on top
                // of it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (isSelected) {
                                Modifier.background(mint.copy(alpha = 0.35f))
                            } else {
                                Modifier
                            }
                        )
                ) {
                    // Accent bar on the left edge of the selected row
                    Box(
                        modifier = Modifier.matchParentSize()
                    ) {
                        // matchParentSize sizes this overlay to the row after measuring, so the
                        // 3dp bar spans the full row height without changing the row's size.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(
                                    if (isSelected) green else Color.Transparent
                                )
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 14.dp,
                                top = 14.dp,
                                end = 11.dp,
                                bottom = 14.dp
                            ),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The click area covers only this header row, so taps on the amount, the
                        // reference block or the open details do not toggle the row.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    enabled = !busy
                                ) {
                                    // Selection is set on every click, even one that collapses the
                                    // row, so the last clicked row stays highlighted after it
                                    // closes.
                                    selected.value = id
                                    // Only one row is open at a time: with expanded "a", clicking
                                    // "b" sets it to "b", and clicking "b" again clears it to "".
                                    expanded.value = if (
                                        expanded.value == id
                                    ) {
                                        ""
                                    } else {
                                        id
                                    }
                                }
                                .testTag("finance-row-$id"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = mint,
                                border = BorderStroke(1.dp, edge)
                            ) {
                                // A null content description marks the payments badge as
                                // decorative; the chevron at the end of the row carries the spoken
                                // label.
                                Icon(Icons.Outlined.Payments, null, Modifier.padding(8.dp).size(20.dp), tint = green)
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(5.dp)
                            ) {
                                val name = admText(item, "full_name")
                                // A blank full_name falls back to a placeholder translated into
                                // the current app language, so the title line is never empty.
                                androidx.compose.material3.Text(
                                    text = if (name.isBlank()) {
                                        UiStrings.translate(
                                            "Cadastro não disponível",
                                            LocalAppLanguage.current
                                        )
                                    } else {
                                        name
                                    },
                                    color = ink,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // The subtitle joins the reference, the origin and the date with
                                // middle dots; any source other than "manual" gets the non-manual
                                // label.
                                Text(
                                    text = AdminFinanceRules.reference(item) +
                                        " · " +
                                        (if (admText(item, "source") == "manual") {
                                            "Manual"
                                        } else {
                                            "Mercado Pago"
                                        }) +
                                        " · " + AdminFinanceRules.date(item),
                                    color = muted,
                                    fontSize = 11.sp
                                )
                            }
                            // The icon and its accessibility label both follow the expanded state,
                            // so a screen reader announces collapse for an open row and details
                            // for a closed one.
                            Icon(
                                imageVector = if (
                                    expanded.value == id
                                ) {
                                    Icons.Outlined.ExpandMore
                                } else {
                                    Icons.Outlined.ChevronRight
                                },
                                contentDescription = if (
                                    expanded.value == id
                                ) {
                                    "Recolher lançamento"
                                } else {
                                    "Detalhes do lançamento"
                                },
                                modifier = Modifier.size(18.dp),
                                tint = ink
                            )
                        }
                        AdminMoneyText(
                            cents = item.optLong(
                                "amount_cents"
                            ),
                            modifier = Modifier.fillMaxWidth(),
                            color = ink
                        )
                        // The 47dp start padding indents this block past the icon badge so it
                        // lines up under the title text rather than under the icon.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 47.dp)
                        ) {
                            // The content object is built anew on each recomposition and invoked
                            // with this constraints scope, so it can size itself to the indented
                            // width.
                            AdminApprovedFinanceBoxContent(
                                item = item,
                                mint = mint,
                                green = green,
                                id = id,
                                selected = selected,
                                onOpenUser = onOpenUser,
                                uid = userId,
                                canOpen = allowDetails,
                                muted = muted
                            )(this)
                        }
                        // Only non-manual entries get an environment line, and only when the
                        // environment is not "production"; a manual entry never shows one,
                        // whatever its environment field says.
                        if (
                            admText(item, "source") != "manual" &&
                            admText(item, "environment") != "production"
                        ) {
                            Text(
                                text = PaymentRules.environmentLabel(
                                    admText(item, "environment")
                                ),
                                modifier = Modifier.padding(start = 47.dp),
                                color = muted,
                                fontSize = 10.sp
                            )
                        }
                        // The details block is composed only while this row is open, so a
                        // collapsed row runs no detail content.
                        if (expanded.value == id) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag(
                                        "finance-details-$id"
                                    )
                                    .padding(top = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The details lambda runs in this column's scope with the raw
                                // entry, so the caller decides what an open row shows.
                                details(item)
                            }
                        }
                    }
                }
            }
        }
    }
}
