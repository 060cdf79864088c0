/*
 * Keeps one AdminCommercialMemory per signed-in administrator and replaces it whenever the owner
 * changes.
 */
package br.com.calvizo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A signed-out, non-admin or blank-email view yields null, which always resets the memory, even
 * when the previous owner was null.
 */
class AdminCommercialSessionMemory{private var owner:String?=null;var current by mutableStateOf(AdminCommercialMemory());private set;fun revalidate(view:AuthView){val new=view.takeIf{it.signedIn&&it.administrator&&it.email.isNotBlank()}?.let{PaymentRules.owner(it.email)};if(new==null||new!=owner)current=AdminCommercialMemory();owner=new};fun invalidate(){owner=null;current=AdminCommercialMemory()}}
