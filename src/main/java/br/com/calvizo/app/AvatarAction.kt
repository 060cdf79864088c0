/*
 * Lists the three avatar operations: loading, saving and removing.
 */
package br.com.calvizo.app

enum class AvatarAction { LOAD, SAVE, REMOVE }
