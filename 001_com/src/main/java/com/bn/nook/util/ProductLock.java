package com.bn.nook.util;

/**
 * The object that guards a shared product while it is copied.
 */
public final class ProductLock {
}
