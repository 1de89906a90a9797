package com.zenlatia.model;

/**
 * Structure of screen items which the user can choose to go to
 */
public class ChooseItem {
    private int mImage;
    private String mTitle;
    private String mText;
}
