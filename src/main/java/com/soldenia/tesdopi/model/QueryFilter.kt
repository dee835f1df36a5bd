/*
 * Collects Firestore query conditions and ordering, then applies them to a Query in setFilter.
 * Equality, greater-than and less-than conditions each live in an insertion-ordered map with one
 * value per field. setFilter adds them group by group, then an optional role-based status filter,
 * then ordering. getString and getInt read back only equality values.
 */
package com.soldenia.tesdopi.model

import android.text.TextUtils

import com.google.firebase.firestore.Query

import java.util.LinkedHashMap

class QueryFilter {
    private var orderBy = ""
    private var queryDirection: Query.Direction? = null
    private var equalToFilter: MutableMap<String, Any> = LinkedHashMap()
    private var greaterThanFilter: MutableMap<String, Any> = LinkedHashMap()
    private var lessThanFilter: MutableMap<String, Any> = LinkedHashMap()
    /**
     * Stays -1 until checkUserRole is called; only 0 changes what setFilter builds.
     */
    private var role = -1

    fun checkUserRole(role: Int) {
        this.role = role
    }

    fun orderBy(field: String) {
        orderBy = field
    }

    fun orderBy(field: String, direction: Query.Direction) {
        orderBy = field
        queryDirection = direction
    }

    fun whereEqualTo(field: String, value: Any) {
        // A repeated field overwrites its earlier value and keeps its original position.
        equalToFilter[field] = value
    }

    fun whereGreaterThan(field: String, value: Any) {
        greaterThanFilter[field] = value
    }

    fun whereLessThan(field: String, value: Any) {
        lessThanFilter[field] = value
    }

    fun getString(field: String): String {
        return if (equalToFilter.containsKey(field)) {
            equalToFilter[field].toString()
        } else ""
    }

    fun getInt(field: String): Int {
        var result = 0
        if (equalToFilter.containsKey(field)) {
            // Non-Int values such as a Long yield 0, as does an absent field.
            if (equalToFilter[field] is Int) {
                result = equalToFilter[field] as Int
            }
        }
        return result
    }

    private fun hasOrderBy(): Boolean {
        return !TextUtils.isEmpty(orderBy)
    }

    private fun hasQueryDirection(): Boolean {
        return queryDirection != null
    }

    fun setFilter(query: Query): Query {
        // Firestore queries are immutable, so each clause returns a new Query that is reassigned
        // here.
        var query = query

        // set equal to filter.
        for ((key, value) in equalToFilter) {
            query = query.whereEqualTo(key, value)
        }

        // set greater than filter
        for ((key, value) in greaterThanFilter) {
            query = query.whereGreaterThan(key, value)
        }

        // set less than filter
        for ((key, value) in lessThanFilter) {
            query = query.whereLessThan(key, value)
        }

        // Role 0 restricts results to documents whose status is 1.
        if (role == 0){
            query = query.whereEqualTo("status",1)
        }

        if (hasOrderBy()) {
            // Without a direction, Firestore's default ascending order is used.
            query = if (hasQueryDirection()) {
                query.orderBy(orderBy, queryDirection!!)
            } else {
                query.orderBy(orderBy)
            }
        }
        return query
    }
}
