/*
 * Orders map elements by their "name" string, treating a missing or non-string name as empty.
 */
package com.garderex.qiqi_flutter.capabilities

internal class BondedNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val left = (a as Map<*, *>)["name"] as? String ?: ""
        val right = (b as Map<*, *>)["name"] as? String ?: ""
        return compareValues(left, right)
    }
}
