/*
 * HashSet of strings whose contains and remove overrides only delegate to the parent
 * implementation.
 */
package com.soldenia.tesdopi.model

import java.util.HashSet

class StringHashSet : HashSet<String>() {

    override fun contains(element: String): Boolean {
        return super.contains(element)
    }

    override fun remove(element: String): Boolean {
        return super.remove(element)
    }

}
