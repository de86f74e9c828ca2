/*
 * Feeds a TitlesResult's sorted character map to the fast scroll bar; a selected character index
 * becomes a list position, which the fragment then scrolls to.
 */
package com.lorvoro.lib.library.model;

import com.bn.nook.views.CharFastScrollBar;

class LibraryBaseFragment$1 implements CharFastScrollBar.Listener {
   final LibraryBaseFragment fragment;
   final TitlesResult result;

   LibraryBaseFragment$1(LibraryBaseFragment fragment, TitlesResult result) {
      this.fragment = fragment;
      this.result = result;
   }

   @Override
   public int getCharCount() {
      return this.result.sortedCharMap.getSize();
   }

   @Override
   public char getChar(int position) {
      return this.result.sortedCharMap.getChar(position);
   }

   @Override
   public void onCharSelected(int position) {
      // The incoming character index is replaced by the item position it maps to.
      position = this.result.sortedCharMap.getPosition(position);
      this.fragment.setScrollToPosition(position);
   }
}
