/*
 * Value holder for one avatar name, with no default and so no no-arg constructor.
 */
package com.soldenia.tesdopi.model

data class UserTest(
    val avatarName: String
)
