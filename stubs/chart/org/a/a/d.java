/*
 * Stand-in for a class of the obfuscated chart library that the first commit calls (org.a): the
 * styles of the points drawn on a line. Written from its callers; only what they use.
 */
package org.a.a;

public enum d {
    CIRCLE
}
