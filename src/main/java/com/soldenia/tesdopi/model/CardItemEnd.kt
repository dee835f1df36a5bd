package com.soldenia.tesdopi.model

/**
 * Marks the last card of a lesson, the one with the finish button. It carries no data.
 */
class CardItemEnd
