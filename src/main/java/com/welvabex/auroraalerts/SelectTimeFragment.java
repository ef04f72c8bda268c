/*
 * Declares an empty class with no members or behavior.
 */
package com.welvabex.auroraalerts;

public class SelectTimeFragment {
}
