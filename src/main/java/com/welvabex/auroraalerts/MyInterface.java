/*
 * Declares a single no-argument method, UpdateAll, for classes to implement.
 */
package com.welvabex.auroraalerts;

interface MyInterface
{
    public void UpdateAll();
}
