/*
 * Validates identifiers and email addresses used when merging accounts.
 */
package br.com.calvizo.app

import java.util.UUID

object AccountMergeRules {
 /**
  * UUID.fromString accepts short forms such as 1-2-3-4-5, but their canonical text differs, so
  * only full-length UUIDs pass, in any letter case.
  */
 fun id(value:String):Boolean=runCatching{UUID.fromString(value).toString().equals(value,true)}.getOrDefault(false)
 fun complete(state:String,request:String,expectedRequest:String,canonical:String,newOwner:String):Boolean=
  state=="complete"&&id(request)&&request==expectedRequest&&
  id(canonical)&&id(newOwner)&&canonical!=newOwner
 /**
  * Both addresses must be valid and differ ignoring case, and neither may be an admin candidate.
  */
 fun allowedAddresses(current:String,previous:String):Boolean=
  AuthPolicy.validEmail(current)&&AuthPolicy.validEmail(previous)&&
  !current.equals(previous,true)&&!AuthPolicy.adminCandidate(current)&&!AuthPolicy.adminCandidate(previous)
}
