/*
 * Sorts payment records held as JSON into paid, registered, pending, refunded or other. That state
 * drives filter matching, Portuguese labels, a dd/MM/yyyy date and a reference. filters[0] matches
 * everything, and the other entries map by position to a state.
 */
package br.com.calvizo.app

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Manual entries use only status: recorded means registered and voided means refunded. Other
 * entries count as refunded once any cents are refunded. Paid needs paid_cents of at least a
 * positive amount_cents, so amount 1000 with 900 paid is other. Refunding 300 of 1000 paid gives a
 * partial label, and sandbox adds a test suffix. Unparsable dates and a blank reference or id fall
 * back to fixed texts.
 */
object AdminFinanceRules{val filters=listOf("Todas as situações","Pagos nesta página","Registrados nesta página","Pendentes nesta página","Estornados nesta página","Outros nesta página");fun state(item:JSONObject):String{val status=admText(item,"status").lowercase();if(admText(item,"source")=="manual")return when(status){"recorded" -> "registered";"voided" -> "refunded" ;else->"other"};return when{item.optLong("refunded_cents")>0||status in setOf("refunded","partially_refunded")->"refunded";status=="paid"&&item.optLong("paid_cents")>=item.optLong("amount_cents")&&item.optLong("amount_cents")>0L->"paid";status in setOf("creating","ready","waiting","pending","in_analysis","review")->"pending";else->"other"}};fun matches(item:JSONObject,filter:String)=filter==filters[0]||state(item)==when(filter){filters[1]->"paid";filters[2]->"registered";filters[3]->"pending";filters[4]->"refunded";else->"other"};fun label(item:JSONObject)=(when(state(item)){"paid"->"Pago";"registered"->"Registrado";"pending"->"Pendente";"refunded"->if(admText(item,"source")!="manual"&&item.optLong("refunded_cents")>0&&item.optLong("refunded_cents")<item.optLong("paid_cents"))"Estorno parcial" else "Estornado";else->"Não confirmado"})+if(admText(item,"source")!="manual"&&admText(item,"environment")=="sandbox") " · teste" else "";fun date(item:JSONObject)=runCatching{OffsetDateTime.parse(admText(item,"created_at")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}.getOrDefault("Data não informada");fun reference(item:JSONObject)=admText(item,"reference").ifBlank{admText(item,"id").take(12)}.ifBlank{"Sem referência"}}
