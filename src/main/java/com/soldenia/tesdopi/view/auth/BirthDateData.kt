package com.soldenia.tesdopi.view.auth

/**
 * One year of the birth date picker, as shown.
 */
data class BirthDateData(val year: String)
