/*
 * Holds a referral reward's identifier and its number of days.
 */
package br.com.calvizo.app

data class ReferralReward(val id: String, val days: Int)
