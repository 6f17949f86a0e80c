/*
 * Contract for navigation entries: type, label, id, enabled state and an action-bar title flag.
 */
package com.zentalia.braviren.model;

public interface NavItem {
    int getType();

    String getLabel();

    int getId();

    boolean isEnabled();

    boolean updateActionBarTitle();
}
