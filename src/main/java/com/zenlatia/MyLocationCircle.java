/*
 * Declares an empty class with no fields or methods.
 */
package com.zenlatia;

public class MyLocationCircle
{
}
