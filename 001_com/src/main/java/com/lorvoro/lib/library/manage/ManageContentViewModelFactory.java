/*
 * Lets a ViewModelProvider build a ManageContentViewModel from the Bundle given at construction.
 */
package com.lorvoro.lib.library.manage;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ManageContentViewModelFactory extends ViewModelProvider.NewInstanceFactory {
  private Bundle bundle;

  public ManageContentViewModelFactory(Bundle mBundle) {
    bundle = mBundle;
  }

  @Override
  public <T extends ViewModel> T create(Class<T> modelClass) {
    // Ignores modelClass: every request yields a new ManageContentViewModel over the same stored
    // bundle.
    return (T) new ManageContentViewModel(bundle);
  }
}
