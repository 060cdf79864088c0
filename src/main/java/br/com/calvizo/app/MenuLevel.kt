/*
 * Two menu tiers, where PRIMARY is the default level and keeps unmodified surfaces.
 */
package br.com.calvizo.app

enum class MenuLevel { PRIMARY, SECONDARY }
