package com.bn.nook.reader.epub3.interfaces;

/**
 * Interface for any View that participates in View<->OpenGL surface interaction
 */
public interface GLRenderable {
}
