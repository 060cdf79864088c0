/*
 * Compares only the five numeric fields, not sourceLabel; a null other gives false.
 */
@file:JvmName("OfferTextParserKt")

package br.com.calvizo.app

fun ExtractedOffer.sameCalculation(other: ExtractedOffer?): Boolean = other != null &&
    fare == other.fare &&
    pickupKm == other.pickupKm &&
    pickupMin == other.pickupMin &&
    rideKm == other.rideKm &&
    rideMin == other.rideMin
