/*
 * Carries out shelf actions for the host activity, which must implement ContentManager. Adding to
 * a shelf and naming a new shelf open ContentManagementActivity in a running mode, with the
 * product in the intent's extras. Creating, emptying, deleting and renaming a shelf run a
 * LibraryDao call through LibraryApplication.executeFirst, and the Boolean from runInBg comes back
 * to runOnUi as success. The inherited context is null once the fragment is detached, so each
 * runOnUi checks it first and drops a result that arrives too late. Toasts and dialogs go through
 * the ContentManager's communicator.
 */
package com.lorvoro.lib.library.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.ContentManagementActivity;
import com.lorvoro.lib.library.LibraryApplication;
import com.lorvoro.lib.library.LibraryConstants;
import com.lorvoro.lib.library.model.ProductKey;
import com.lorvoro.lib.library.model.ShelfKey;
import com.lorvoro.library.common.dao.LibraryDao;

/**
 * Creates, renames and removes shelves and fills them, for the host activity, which implements
 * ContentManager. Shelf names stay unique: a name in use is refused with a message.
 */
public class ShelvesHandlerFragment extends NonUiFragment implements ShelvesHandler {

    /**
     * The host activity seen as a ContentManager; set on attach and never cleared, so it is read
     * only after the context check.
     */
    private ContentManager contentManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ContentManager fails here with a ClassCastException when
        // the fragment is attached.
        contentManager = (ContentManager) activity;
    }

    /**
     * Reuses the caller's intent and only sets its target class, so the extras the caller added
     * reach the screen together with the mode. This needs context, so it works only while the
     * fragment is attached.
     */
    private void startManageActivity(LibraryConstants.RUNNING_MODE mode, Intent intent) {
        intent.setClass(context, ContentManagementActivity.class);
        intent.putExtra(ContentManagementActivity.MANAGE_ARG, mode);
        startActivity(intent);
    }

    /**
     * Opens the shelf list to pick a shelf for the product.
     */
    @Override
    public void onAddToShelf(String productKey) {
        // The product travels as a String under "PRODUCT_EAN", while onCreateNewShelf passes a
        // ProductKey object under "PRODUCT_KEY".
        startManageActivity(LibraryConstants.RUNNING_MODE.ADD_TO_SHELF, new Intent().putExtra("PRODUCT_EAN", productKey));
    }

    /**
     * Opens the screen that names a new shelf; with a product, the product goes on it.
     */
    @Override
    public void onCreateNewShelf(ProductKey productKey) {
        Intent intent = new Intent();
        // Without a product there is no PRODUCT_KEY extra at all, and the screen only names an
        // empty shelf.
        if (productKey != null) {
            intent.putExtra("PRODUCT_KEY", productKey);
        }
        startManageActivity(LibraryConstants.RUNNING_MODE.CREATE_SHELF, intent);
    }

    /**
     * Stores the shelf with the product on it, then closes the naming screen.
     */
    @Override
    public void onCreateNewShelf(final String newShelfName, final ProductKey selectedProdId) {
        LibraryApplication.executeFirst(new LibraryApplication.BgUiTask<Void, Boolean>() {
            @Override
            protected Boolean runInBg(Void input, LibraryDao dao) {
                // A null id means the shelf was not stored, so no item insert is tried and the
                // result is false.
                String shelfId = dao.insertShelf(newShelfName, true);
                if (shelfId == null) {
                    return false;
                }
                // With no product, storing the shelf counts as success; otherwise success is the
                // result of putting the product on it.
                return selectedProdId == null || dao.insertShelfItem(shelfId, selectedProdId.getId(), true);
            }

            @Override
            protected void runOnUi(Void input, Boolean success) {
                // The fragment was detached while the dao ran, so there is no activity to finish
                // or show a toast on.
                if (context == null) {
                    return;
                }
                if (success) {
                    contentManager.getCommunicator().showToast(R.string.add_to_shelf_success_plain, 0);
                    context.finish();
                } else {
                    contentManager.getCommunicator().showToast(R.string.add_to_shelf_failure_plain, 0);
                }
            }
        }, this);
    }

    @Override
    public void onRemoveFromShelf(final ShelfKey shelfKey, final ProductKey activeProd) {
        LibraryApplication.executeFirst(new LibraryApplication.BgUiTask<Void, Boolean>() {
            @Override
            protected Boolean runInBg(Void input, LibraryDao dao) {
                // The item is found by the shelf's id and the product's EAN, so activeProd must
                // not be null.
                return dao.deleteShelfItem(shelfKey.getId(), activeProd.getEan(), true);
            }

            @Override
            protected void runOnUi(Void input, Boolean success) {
                if (context == null) {
                    return;
                }
                if (success) {
                    // On success no message is shown; the list is redrawn without the removed
                    // item.
                    contentManager.getContentContainer().refreshView(true);
                } else {
                    // The failure message names the shelf by its title.
                    contentManager.getCommunicator().showToast(
                            getString(R.string.remove_from_shelf_failure, shelfKey.getTitle()), 0);
                }
            }
        }, this);
    }

    /**
     * Asks first; once the shelf is gone, onDeleteCallBack runs and the library shows again.
     */
    @Override
    public void onRemoveShelf(final ShelfKey shelfKey, final Runnable onDeleteCallBack) {
        // The delete runs only from the listener passed after the cancel and ok labels; nothing is
        // removed while the dialog is only showing.
        contentManager.getCommunicator().showAlertDialog(getString(R.string.my_shelves_remove_shelf),
                getString(R.string.manage_shelf_confirm_remove, shelfKey.getTitle()),
                android.R.string.cancel, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LibraryApplication.executeFirst(new LibraryApplication.BgUiTask<Void, Boolean>() {
                            @Override
                            protected Boolean runInBg(Void input, LibraryDao dao) {
                                return dao.deleteShelf(shelfKey.getId());
                            }

                            @Override
                            protected void runOnUi(Void input, Boolean success) {
                                // A failed delete shows nothing: the callback does not run and the
                                // view is not refreshed.
                                if (context == null || !success) {
                                    return;
                                }
                                // The caller's callback runs before the main view refreshes, and
                                // it may be null.
                                if (onDeleteCallBack != null) {
                                    onDeleteCallBack.run();
                                }
                                contentManager.refreshMainView();
                            }
                        }, ShelvesHandlerFragment.this);
                    }
                });
    }

    /**
     * Asks for the new name; an empty name or one in use is refused with a message.
     */
    @Override
    public void onRenameShelf(final ShelfKey currentShelf) {
        // The field is built on context and filled with the current title, so the dialog opens
        // with the old name ready to edit.
        final EditText nameView = new EditText(context);
        nameView.setSingleLine(true);
        nameView.setText(currentShelf.getTitle());
        contentManager.getCommunicator().showAlertDialog(getString(R.string.my_shelves_rename_shelf), nameView,
                android.R.string.cancel, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means a name of only spaces counts as empty, and " Poetry " is
                        // stored as "Poetry".
                        final String newName = nameView.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            // The message replaces the rename dialog, which is not reopened; the
                            // user starts the rename again.
                            contentManager.getCommunicator().showAlertDialog(R.string.my_shelves_rename_shelf,
                                    R.string.manage_shelf_missing_name);
                            return;
                        }
                        LibraryApplication.executeFirst(new LibraryApplication.BgUiTask<Void, Boolean>() {
                            @Override
                            protected Boolean runInBg(Void input, LibraryDao dao) {
                                // The rename goes on when no shelf has the name or when the only
                                // one is this shelf. Example: shelf "1" is "Fiction" and shelf "2"
                                // is "Poetry"; renaming shelf 1 to "Poetry" finds "2", which is
                                // not "1", so the result is false.
                                String existing = dao.getShelfId(newName);
                                if (!TextUtils.isEmpty(existing) && !existing.equals(currentShelf.getId())) {
                                    return false;
                                }
                                return dao.renameShelf(currentShelf.getId(), newName);
                            }

                            @Override
                            protected void runOnUi(Void input, Boolean success) {
                                if (context == null) {
                                    return;
                                }
                                if (success) {
                                    contentManager.refreshMainView();
                                } else {
                                    // Any false result, a taken name or a failed renameShelf,
                                    // shows this same name-in-use message with the new name.
                                    contentManager.getCommunicator().showAlertDialog(R.string.my_shelves_rename_shelf,
                                            R.string.manage_shelf_duplicated_name, newName);
                                }
                            }
                        }, ShelvesHandlerFragment.this);
                    }
                });
    }
}
