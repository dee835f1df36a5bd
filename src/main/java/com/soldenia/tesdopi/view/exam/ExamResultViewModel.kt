/*
 * Open view model that adds no members to ExamBaseViewModel.
 */
package com.soldenia.tesdopi.view.exam

open class ExamResultViewModel() : ExamBaseViewModel()
