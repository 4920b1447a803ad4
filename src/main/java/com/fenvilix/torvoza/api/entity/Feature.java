/*
 * Empty marker type whose subtypes entities return from getFeature.
 */
package com.fenvilix.torvoza.api.entity;

public interface Feature {
}
