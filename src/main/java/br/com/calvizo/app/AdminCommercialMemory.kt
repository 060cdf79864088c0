/*
 * Holds the Compose state of an admin commercial screen: message panel, server snapshot, content,
 * busy flag, selected slot, pending mutation, unsaved-change and discard flags, and per-key price
 * drafts with validity.
 */
package br.com.calvizo.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * back returns whether a back press was consumed, checking in order. While either busy flag is set
 * it is swallowed. An open messages panel closes its preview first, then itself. Next a pending
 * mutation is cleared, then a discard prompt is dismissed. Dirty edits raise the discard prompt;
 * otherwise false lets navigation proceed.
 */
class AdminCommercialMemory{val messagesOpen=mutableStateOf(false);val messages=AdminMessagesMemory();val serverState=mutableStateOf<JSONObject?>(null);val content=mutableStateOf(CommercialRepository.initial());val message=mutableStateOf("");val busy=mutableStateOf(false);val reason=mutableStateOf("");val selectedSlot=mutableStateOf("welcome");val pending=mutableStateOf<AdminMutation?>(null);val dirty=mutableStateOf(false);val discard=mutableStateOf(false);val invalidPrices=mutableStateMapOf<String,Boolean>();val priceDrafts=mutableStateMapOf<String,String>();fun back()=if(busy.value||messages.busy.value)true else if(messagesOpen.value){if(messages.preview.value!=null)messages.closePreview() else messagesOpen.value=false;true}else if(pending.value!=null){pending.value=null;true}else if(discard.value){discard.value=false;true}else if(dirty.value){discard.value=true;true}else false}
