/*
 * Groups an aluminium mode with the text style used for menu rendering.
 */
package br.com.calvizo.app

import androidx.compose.ui.text.TextStyle

data class MenuChrome(
    val metal: AluminiumMode,
    val textStyle: TextStyle
)
