package com.zenlatia.model;

/**
 * Called once a background task is done, with a value the task hands back.
 */
public interface Callback {

    void execute(String value);
}
