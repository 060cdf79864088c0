/*
 * Renders a labelled numeric trip input, deriving its format from the label when none is passed
 * and marking the field with a check once the text parses.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PrivateTripFormNumber(label:String,value:String,modifier:Modifier=Modifier.fillMaxWidth(),hint:String?=null,requirePositive:Boolean=false,format:RefinedNumberFormat?=null,onChange:(String)->Unit){
    // An explicit format wins; "R$" is tested before "min", so a label with both gets the currency
    // rule.
    val effectiveFormat=format ?: when{
        label.contains("R$")->NumericFieldRulesR345.format(label)
        label.contains("min",true)->RefinedNumberFormat.MINUTES
        else->RefinedNumberFormat.DECIMAL
    }
    Column(modifier){
        Row(verticalAlignment=Alignment.CenterVertically){
            // Weight 1 lets the input fill the row beside the 18 dp icon.
            Column(Modifier.weight(1f)){RefinedDecimal(label,value,onChange,hint?:"Informe o valor desta viagem.",format=effectiveFormat)}
            // With requirePositive, "0" parses yet shows no check; otherwise any parsed value
            // shows it.
            val number=PrivateTripRules.number(value);if(number!=null&&(!requirePositive||number>0))Icon(Icons.Default.Check,"Campo preenchido · não é contabilização",Modifier.padding(start=4.dp).size(18.dp),Color(0xFF1976D2))
        }
    }
}
