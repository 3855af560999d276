/*
 * Provides a function object that maps any argument to null.
 */
package com.cynonor.collector.ui.screens

object NullContentType : (Any?) -> Void? {
    /**
     * Ignores its argument and yields null for every item.
     */
    override fun invoke(it: Any?): Void? = null
}
