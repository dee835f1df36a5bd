package com.soldenia.tesdopi.model

/**
 * The exam sections of a semester are SectionExam items under this older name.
 */
typealias TestSection = SectionExam
