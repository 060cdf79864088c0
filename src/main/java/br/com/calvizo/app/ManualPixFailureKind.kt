/*
 * Enumerates the failure categories a ManualPixFailure can carry in its kind.
 */
package br.com.calvizo.app

internal enum class ManualPixFailureKind { UNAVAILABLE, AUTHORIZATION, STALE, INVALID, BUSY, DISABLED }
