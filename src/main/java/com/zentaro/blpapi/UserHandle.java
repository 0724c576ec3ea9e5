/*
 * Marker type: an Identity under another name, adding no members.
 */
package com.zentaro.blpapi;

public interface UserHandle extends Identity {
}
