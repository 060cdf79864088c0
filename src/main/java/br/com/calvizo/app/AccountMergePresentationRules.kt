/*
 * Accepts a merge result only if both completion flags are set, every id is UUID-form, the result
 * echoes this request and original owner, and the current owner is the new canonical id.
 */
package br.com.calvizo.app

import org.json.JSONObject

object AccountMergePresentationRules {
 fun confirmed(
  result: JSONObject,
  originalOwner:String,
  requestId:String,
  currentOwner:String?
 ):Boolean =
  result.optBoolean("profile_complete")&&
  result.optBoolean("merge_complete")&&
  AccountMergeRules.id(originalOwner)&&
  AccountMergeRules.id(requestId)&&
  result.optString("canonical_user_id").let{canonical->
   AccountMergeRules.id(canonical)&&
   canonical!=originalOwner&&
   result.optString("merge_request_id")==requestId&&
   result.optString("previous_duplicate_user_id")==originalOwner&&
   currentOwner==canonical
  }
}
