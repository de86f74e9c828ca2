/*
 * Turns library products from the DAO into sets of entitlement records or EAN strings. Each public
 * method pairs a converter with a query path. The converter returns null for a product that should
 * be dropped, and addItemsToHashSetFromCursor keeps only non-null results in a HashSet, so
 * duplicates collapse. The media-type path runs one query per type with the not-sideloaded filter
 * added. The EAN path runs a single products query limited to the given EANs under the
 * outer-profile filter. Every call blocks on database reads.
 */
package com.lorvoro.library.common;

import static com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter.NOT_SIDELOADED;
import static com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter.OUTER_PROFILE;
import static com.lorvoro.library.common.dao.LibraryDao.DaoMediaType.PRODUCTS;
import static com.lorvoro.library.common.dao.LibraryDao.DaoQueryType.WITHOUT_STACKS;
import static com.lorvoro.library.common.dao.LibraryDao.buildSelectionExtra;

import android.content.Context;

import com.bn.nook.cloud.iface.SyncManagerIface.EntitlementInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.Profile.PermissionsAndPreferences;
import com.bn.nook.model.profile.Profile.ProfileInfo;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.library.common.dao.LibraryDao.DaoExtraFilter;
import com.lorvoro.library.common.dao.LibraryDao.DaoMediaType;
import com.lorvoro.library.common.dao.LibraryItemCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class EntitlementsHelper {

  public interface Converter<S, T> {
    T convert(S from);
  }
  public interface ProductFilter {
    boolean excludeProduct(Product product);
  }
  private final Context mContext;
  private final LibraryDao mDao;

  public EntitlementsHelper(Context context, LibraryDao dao) {
    mContext = context;
    mDao = dao;
  }

  /**
   * Skips the child permission check and uses no exclusion filter; an empty collection returns an
   * empty set without querying.
   */
  public Set<EntitlementInfo> buildEntitlementsByEanBlocking(ProfileInfo profile, Collection<String> eans) {
    return queryProductsBlocking("ean", eans.toArray(new String[eans.size()]),
            buildProductToEntitlementInfoConverter(profile, false, null));
  }

  /**
   * Child profiles are checked against their stored permissions. excludeEans must be non-null, and
   * extraFilters must accept add() because NOT_SIDELOADED is appended to it.
   */
  public Set<EntitlementInfo> buildEntitlementsBlocking(ProfileInfo profile, Collection<DaoMediaType> types, Collection<DaoExtraFilter> extraFilters, final Set<String> excludeEans) {
    return queryProductsBlocking(types, extraFilters,
            buildProductToEntitlementInfoConverter(profile, true, new ProductFilter() {
              @Override
              public boolean excludeProduct(Product product) {
                return excludeEans.contains(product.getEan());
              }
            }));
  }

  public Set<String> buildEanSetBlocking(Collection<DaoMediaType> types, final Set<String> excludeEans) {
    Converter<Product, String> converter = new Converter<Product, String>() {
      @Override
      public String convert(Product product) {
        String ean = product.getEan();
        // Returning null here makes the cursor loop skip the product.
        return (excludeEans.contains(ean)) ? null : ean;
      }
    };
    return queryProductsBlocking(types, new ArrayList<DaoExtraFilter>(), converter);
  }

  private Converter<Product, EntitlementInfo> buildProductToEntitlementInfoConverter(
          final ProfileInfo profileInfo, boolean applyChildPerms, final ProductFilter productFilter) {
    // Permissions are loaded once, before any row is converted, and only for a child profile when
    // requested; a null value makes every product pass the age check below.
    final PermissionsAndPreferences perms = (applyChildPerms && profileInfo.isChild())
            ? Profile.loadPermsAndPrefsBlocking(mContext, profileInfo.getId()) : null;
    return new Converter<Product, EntitlementInfo>() {
      @Override
      public EntitlementInfo convert(Product product) {
        if (perms == null || product.isAutoEntitled(profileInfo.getAge(), perms)) {
          if (productFilter == null || !productFilter.excludeProduct(product)) {
            return new EntitlementInfo(product.getLockerDeliveryId(),
                    product.getEan(), profileInfo.getId(), product.getProductType());
          }
        }
        return null;
      }
    };
  }

  private <S> HashSet<S> queryProductsBlocking(Collection<DaoMediaType> types,
          Collection<DaoExtraFilter> requiredFilters, Converter<Product, S> converter) {
    // This runs before the empty-types check, so the caller's collection gains NOT_SIDELOADED even
    // when nothing is queried.
    requiredFilters.add(NOT_SIDELOADED);
    HashSet<S> results = new HashSet<>();
    if (types.size() == 0) return results;
    for (DaoMediaType type : types) {
      LibraryItemCursor cursor = mDao.query(type, null, WITHOUT_STACKS,
              requiredFilters.toArray(new DaoExtraFilter[requiredFilters.size()]));
      addItemsToHashSetFromCursor(converter, results, cursor);
      // Each per-type cursor is closed before the next type is queried.
      cursor.close();
    }
    return results;
  }

  private <S> HashSet<S> queryProductsBlocking(
          String selectionColumn, String[] selectionValues, Converter<Product, S> converter) {
    HashSet<S> results = new HashSet<>();
    if (selectionValues.length == 0) return results;
    LibraryItemCursor cursor = mDao.queryLibraryItems(PRODUCTS, null,
            buildSelectionExtra(selectionColumn, selectionValues), OUTER_PROFILE);
    addItemsToHashSetFromCursor(converter, results, cursor);
    cursor.close();
    return results;
  }

  private <S> void addItemsToHashSetFromCursor(
          Converter<Product, S> converter, HashSet<S> results, LibraryItemCursor cursor) {
    // An empty cursor fails moveToFirst, so nothing is converted or added.
    if (cursor.moveToFirst()) {
      do {
        S object = converter.convert(Products.newLockerProductFromCursor(cursor));
        if (object != null) results.add(object);
      } while (cursor.moveToNext());
    }
  }
}
