/*
 * Draws two small 9 sp texts inside a flow row. The first is a pill showing the plan label built
 * from the access object's "plan" field. The second is a fixed caption saying that registration,
 * account and finance are linked.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun FlowRowScope.AdminApprovedPlanHeader(access: JSONObject,scheme: ColorScheme){
    // Background comes before padding, so the rounded primaryContainer fill covers the padded area
    // and the label sits 7 dp and 4 dp inside it.
    Text(
        adminPlanLabel(admText(access,"plan")),
        modifier=Modifier.background(scheme.primaryContainer,RoundedCornerShape(5.dp)).padding(horizontal=7.dp,vertical=4.dp),
        color=scheme.primary,
        fontSize=9.sp,
        fontWeight=FontWeight.SemiBold
    )
    Text(
        "Cadastro, conta e financeiro vinculados",
        color=scheme.onSurfaceVariant,
        fontSize=9.sp
    )
}
