package com.lorvoro.productview

import com.bn.nook.model.product.Product
import com.bn.nook.widget.TriBox.CheckState

/**
 * An interface to support product selection based on UI toggling of a checkbox
 */
interface SelectableProduct {

    /**
     * Selectable and checked are separate flags in this contract, each with its own setter.
     */
    fun setSelectable(isSelectable: Boolean)

    fun isSelectable(): Boolean

    fun isChecked(): Boolean

    fun setChecked(checked: Boolean)

    fun setActivated(activated: Boolean)

    fun getProduct(): Product?

    fun bindListener(badge: BadgeInfo?, checkboxListener: CheckState?)
}
