package com.zenlatia.model;

/**
 * Back-press hook a screen sets on MainActivity.internalBack. call() returns true when the default
 * back handling (popping the fragment back stack) should still run, and false when the screen has
 * handled the press itself.
 */
public interface BackStackFunction {

    Boolean call();
}
