/*
 * Stand-in for Deuce STM's ExcludeTM annotation, which no registry serves. Only Deuce's
 * instrumentation agent reads it; without the agent it is a plain marker.
 */
package org.deuce.transform;

public @interface ExcludeTM {
}
