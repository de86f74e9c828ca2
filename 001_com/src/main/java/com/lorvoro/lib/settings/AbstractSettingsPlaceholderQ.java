/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package com.lorvoro.lib.settings;

public abstract class AbstractSettingsPlaceholderQ {
}
