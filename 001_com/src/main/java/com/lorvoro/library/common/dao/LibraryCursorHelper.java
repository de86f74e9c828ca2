/*
 * Reorders or splits a library cursor by wrapping it in FilteredCursor views built from lists of
 * row positions. Each operation first reads every row into Positional pairs (a value plus its
 * cursor position). It then sorts or groups those pairs and turns the positions back into an int
 * array for a FilteredCursor. Sorting ranks rows by a weight built from age and storage size, and
 * grouping builds one cursor per media-type letter in a requested order.
 */
package com.lorvoro.library.common.dao;

import android.content.Context;
import android.database.Cursor;

import com.bn.nook.model.FilteredCursor;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LibraryCursorHelper {

  private Collator mCaseInsensitiveCollator = Collator.getInstance();

  public LibraryCursorHelper() {
    // SECONDARY strength ignores case differences but still tells accented letters apart when
    // Positional compares String values.
    mCaseInsensitiveCollator.setStrength(Collator.SECONDARY);
  }

  public LibraryItemCursor sortByWeightDesc(Context context, Cursor cursor) {
    List<Positional<Long>> weightPositions =
            buildWeightPositionListIncludingZeroWeight(context, cursor);

    // Ascending sort then reverse gives descending weight; zero-weight rows end last. Because the
    // sort is stable, equal weights come out in reverse cursor order after the reverse.
    Collections.sort(weightPositions);
    Collections.reverse(weightPositions);

    Cursor fc = FilteredCursor.createOrRearrangeFilteredCursor(cursor, listToIntArray(weightPositions));
    return new LibraryItemCursor(fc, fc.getColumnNames());
  }

  /**
   * A requested label with no rows gets an empty cursor in its slot. Labels present in the data
   * but not in groupOrder are dropped, and a row with several type letters appears in several
   * groups.
   */
  public List<LibraryItemCursor> createMediaTypeGroups(
          LibraryItemCursor libraryItemCursor, LibraryDao.DaoMediaType[] groupOrder) {
    Character[] groupOrderChars = new Character[groupOrder.length];
    int i = 0;
    for (LibraryDao.DaoMediaType type : groupOrder) {
      groupOrderChars[i++] = type.getTypeLabel();
    }
    return groupIdenticalItems(libraryItemCursor, buildMediaTypeList(libraryItemCursor), groupOrderChars);
  }

  private <T> List<LibraryItemCursor> groupIdenticalItems(
          LibraryItemCursor cursor, List<Positional<T>> positionalList, T[] groupOrder) {
    // LinkedHashMap keeps groups in first-seen order, which is the output order when groupOrder is
    // null.
    Map<T, List<Positional<T>>> groupMap = new LinkedHashMap<>();
    for (Positional<T> positonMap : positionalList) {
      T groupName = positonMap.getComparable();
      List<Positional<T>> group = groupMap.get(groupName);
      if (group == null) {
        group = new ArrayList<>();
        groupMap.put(groupName, group);
      }
      group.add(positonMap);
    }
    Collection<List<Positional<T>>> groups;
    if (groupOrder == null) {
      groups = groupMap.values();
    } else {
      groups = new ArrayList<>(groupOrder.length);
      for (T orderMember : groupOrder) {
        // A label absent from the map adds null, which listToIntArray turns into an empty
        // selection.
        groups.add(groupMap.get(orderMember));
      }
    }
    return positionalListsToLibraryItemCursorList(cursor, groups);
  }

  private static <T> List<LibraryItemCursor> positionalListsToLibraryItemCursorList(
          LibraryItemCursor cursor, Collection<List<Positional<T>>> positionalLists) {
    List<LibraryItemCursor> list = new ArrayList<>();
    for (List<Positional<T>> positionalList : positionalLists) {
      list.add(createFilteredLibraryItemCursor(cursor, listToIntArray(positionalList)));
    }
    return list;
  }

  private List<Positional<Character>> buildMediaTypeList(Cursor cursor) {
    int count = (cursor != null) ? cursor.getCount() : 0;
    List<Positional<Character>> mediaTypes = new ArrayList<>(count);
    if (count == 0) return mediaTypes;
    int columnIndex = cursor.getColumnIndex("mediaTypes");

    if (cursor.moveToFirst()) {
      do {
        // One entry per character: a row at position 3 with "BP" yields ('B',3) and ('P',3).
        for (char c : cursor.getString(columnIndex).toCharArray()) {
          mediaTypes.add(new Positional<Character>(c, cursor.getPosition()));
        }
      } while (cursor.moveToNext());
    }
    return mediaTypes;
  }

  private List<Positional<Long>> buildWeightPositionListIncludingZeroWeight(
          final Context context, Cursor cursor) {
    final long currentTime = System.currentTimeMillis();
    return buildPositionalListWithoutNulls(cursor, new ProductProcessor<Long>() {
      public Long extractValue(Product product) {
        if (product.isApp()) return 0L; // Zero weight is the lowest weight
        // Uses the later of last access and date added. A non-positive result, like non-positive
        // storage, gives weight 0.
        long lastAccess = Math.max(product.getDateLastAccessed(), product.getDateAdded());
        if (lastAccess <= 0) return 0L;
        long bytesConsumed = product.computeStorageSpaceConsumed(context);
        if (bytesConsumed <= 0) return 0L;

        // Weight grows with the age in days and the size in megabytes
        long days = (currentTime - lastAccess) / (24 * 60 * 60 * 1000);
        // Integer division truncates: 10 days and 50.9 MB give (50 + 10) * 10 = 600. Anything
        // touched within the last day gives 0.
        long mb = bytesConsumed / (1024 * 1024);
        return (mb + days) * days;
      }
    });
  }

  private <T> List<Positional<T>> buildPositionalListWithoutNulls(
          Cursor cursor, ProductProcessor<T> processor) {
    return buildPositionalList(cursor, processor, false);
  }

  private <T> List<Positional<T>> buildPositionalList(
          Cursor cursor, ProductProcessor<T> processor, boolean includeNulls) {
    List<Positional<T>> weightMinutesPositions = new ArrayList<>(cursor.getCount());
    if (cursor.moveToFirst()) {
      do {
        Product product = Products.newLockerProductFromCursor(cursor);
        Comparable<T> sortValue = processor.extractValue(product);
        // With includeNulls false, products whose value is null leave no entry, so their rows are
        // absent from the result.
        if (includeNulls || sortValue != null) {
          weightMinutesPositions.add(
                  new Positional<T>(sortValue, cursor.getPosition()));
        }
      } while (cursor.moveToNext());
    }
    return weightMinutesPositions;
  }

  private class Positional<T> implements Comparable<Positional<T>> {
    private Comparable<T> mComparable;
    private int mPosition;

    public Positional(Comparable<T> comparable, int position) {
      mComparable = comparable;
      mPosition = position;
    }

    public int getPosition() {
      return mPosition;
    }

    public T getComparable() {
      return (T) mComparable;
    }

    @Override
    public int compareTo(Positional<T> another) {
      Comparable mine = mComparable;
      Comparable<T> yours = another.mComparable;

      // Null values sort after non-null ones; two nulls are equal.
      return (mine == null && yours == null) ? 0
              : (mine == null) ? 1
              : (yours == null) ? -1
              : (this.mComparable.getClass() == String.class)
              ? mCaseInsensitiveCollator.compare(mine, yours)
              : mine.compareTo(yours);
    }
  }

  private interface ProductProcessor<T> {
    Comparable<T> extractValue(Product product);
  }

  private static <T> int[] listToIntArray(List<Positional<T>> list) {
    // A null list gives an empty selection, producing an empty cursor for a missing group.
    if (list == null) return new int[0];
    int[] weightPositionArr = new int[list.size()];
    for (int i = weightPositionArr.length - 1; i >= 0; i--) {
      weightPositionArr[i] = list.get(i).getPosition();
    }
    return weightPositionArr;
  }

  private static LibraryItemCursor createFilteredLibraryItemCursor(Cursor rawCursor,
                                                                   int[] selection) {
    return new LibraryItemCursor(
            new FilteredCursor(rawCursor, selection), rawCursor.getColumnNames());
  }
}
