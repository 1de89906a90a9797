package com.zenlatia.exception;

/**
 * Thrown when {@link com.zenlatia.model.User} needs to be registered.
 */
//-------------------------------------------------------------------------------------------------
public class UserNotRegisteredException extends Exception
//-------------------------------------------------------------------------------------------------
{
}
