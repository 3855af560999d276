/*
 * Declares an empty final class that has no fields or methods of its own.
 */
package com.cynonor.collector;

public final class CollectorApp_ComponentTreeDeps {
}
