package com.bn.protocol.model;

/** The kind of object that a screen opens, as the older analytics names it. */
public enum ObjectType {
    LIBRARYOBJECT
}
