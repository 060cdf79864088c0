package br.com.calvizo.app

internal data class ReferralReward(val id: String, val days: Int)
