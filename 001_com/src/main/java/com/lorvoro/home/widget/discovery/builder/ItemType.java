/*
 * Item-count layout variant; builders vary item width and offsets by it.
 */
package com.lorvoro.home.widget.discovery.builder;

public enum ItemType {
    CONTENT_1_ITEM, CONTENT_2_ITEMS, CONTENT_3_ITEMS
}
