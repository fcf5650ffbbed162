/*
 * Device kinds: phone or tablet.
 */
package com.weltadex.juugo.domain.model;

public enum  DeviceType {

    Phone,

    Tablet
}
