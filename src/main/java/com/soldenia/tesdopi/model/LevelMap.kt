/*
 * Named HashMap type that maps string keys to Boolean flags and adds no members of its own.
 */
package com.soldenia.tesdopi.model

class LevelMap: HashMap<String, Boolean>()
