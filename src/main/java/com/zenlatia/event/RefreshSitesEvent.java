/*
 * Empty event type: instances carry no data, only their type.
 */
package com.zenlatia.event;

@SuppressWarnings("UnusedDeclaration")
public class RefreshSitesEvent {
}
