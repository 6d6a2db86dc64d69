package platform;

import dataType.OQDataType;

import java.util.ArrayList;
import java.util.Hashtable;

public class OQSortManager {

    /**
     * Values for emptyMatchType.
     */
    public static final int kEmptyMatchesNone = 0;            // None of the filter keys is empty
    public static final int kEmptyMatchesAll = 1;            // Only match filtered items if all filter keys are empty
    public static final int kEmptyMatchesEmpty = 2;            // Match filtered items if any filter keys are empty

    // firstItem and lastItem are the earliest and latest items
    // in the sorted list.
    // sections is an array of lists of the items in each section.
    public Object firstItem;
    public Object lastItem;
    public int itemCount;
    public int sectionCount;
    public ArrayList<ArrayList<Object>> sections = new ArrayList<>();
    public ArrayList<String> sectionIndexTitles = new ArrayList<>();
    public ArrayList<String> sectionTitles = new ArrayList<>();
    public ArrayList<Object> dividerValues = new ArrayList<>();

    // Sort and filter settings
    public Object filter;
    public String filterFormat;
    public String format;
    public Hashtable<Object, String> categoryBinAliases;
    public ArrayList<Object> categoryBins;
    public boolean compareNonTextAsText;
    public boolean autoCategorize;
    public boolean enableHeaders;
    public boolean enableIndex;
    public int emptyMatchType = kEmptyMatchesNone; // kEmptyMatchesNone, kEmptyMatchesAll or kEmptyMatchesEmpty
    public OQDataType type = OQDataType.Unknown;

    // Sets of data items
    public ArrayList<Object> sortedItems = new ArrayList<>(); // Array containing the sorted items
    public String primarySortKey = "";
    public boolean primarySortAscending = true;
    public ArrayList<String> additionalSortKeys = new ArrayList<>();
    public ArrayList<Object> additionalSortAscendings = new ArrayList<>();

    public ArrayList<String> _filterKeyPaths;

    public Object focusItem;

    public int unfilteredCount;

    public boolean isFiltering() {
        // TODO: Write isFiltering
        return false;
    }

    // Sorts the data items and stores them in sections, index titles, section titles and divider values,
    // then populates sortedItems, firstItem, lastItem, itemCount and unfilteredCount
    public void sortAndDistributeItemsAmongSections(ArrayList<Object> objects) {

        sections.clear();
        sectionIndexTitles.clear();
        sectionTitles.clear();
        dividerValues.clear();

        firstItem = null;
        lastItem = null;
        itemCount = 0;
        sortedItems = new ArrayList<>();
        unfilteredCount = objects.size();

        if (unfilteredCount == 0) {
            return;
        }

        OQLog.logNotYetImplemented();
        // Switch to hardwired sort filtering code for this one instance
        ArrayList<Object> sortedItems = OQUtil.oqHardwireSortAndFilter(objects);

        // For now, stuff em all in section 1
        sections.add(new ArrayList<>(sortedItems));
        sectionIndexTitles.add("");
        sectionTitles.add("");
        // Sections, index titles, titles and divider values are parallel lists with one entry per
        // section and must stay the same length.
        dividerValues.add(0);

        // Update item counts
        itemCount = sortedItems.size();

        firstItem = sortedItems.get(0);
        lastItem = sortedItems.get(itemCount - 1);

        // Update the sorted items
        this.sortedItems = sortedItems;
    }

    // Return the linear index (0 - (item count - 1)) of an item in the collection, irrespective of filtering
    public int sortIndexForItem(Object item) {
        int index = 0;

        // Get the current number of sections
        int count = sections.size();
        for (int section = 0; section < count; section++) {
            // Retrieve the current section
            ArrayList<Object> items = sections.get(section);

            // Retrieve the count of items in this section
            int itemCount = items.size();
            for (int thisItem = 0; thisItem < itemCount; thisItem++) {
                // Is this our item? If so, just return the index
                if (items.get(thisItem) == item) {
                    return index;
                }

                // Advance the master counter
                index++;
            }
        }

        // Return index not found
        return -1;
    }

    /**
     * Stores and returns the new focus item. An unknown focus, or stepping back from the first
     * row, lands on firstItem.
     */
    public Object prevItemFromFocusItem() {
        // Get index of item in the sorted items
        int itemRow = OQUtil.indexForItemInArrayList(sortedItems, focusItem);

        // If not in the master list, return the first item and update focus item
        if (itemRow < 0) {
            focusItem = firstItem;
            return firstItem;
        }

        int prevSection = 0;
        // The row found in sortedItems is reused as a row within sections, which agrees while
        // every item sits in one section.
        itemRow-- ;
        ArrayList<Object> sectionList = sections.get(prevSection);

        while (prevSection >= 0) {
            if (itemRow >= 0) {
                return focusItem = sectionList.get(itemRow);
            }

            // Need to break up to previous section
            if (--prevSection >= 0) {
                // Point to new section
                sectionList = sections.get(prevSection);

                itemRow = sectionList.size() - 1;
            }
        }

        // Out of range, fall back to the first item
        focusItem = firstItem;
        return firstItem;
    }

    /**
     * Stores and returns the new focus item. An unknown focus, or stepping past the end, lands on
     * lastItem.
     */
    public Object nextItemFromFocusItem() {
        // Get index of item in the sorted items
        int itemRow = OQUtil.indexForItemInArrayList(sortedItems, focusItem);
        if (itemRow < 0) {
            focusItem = lastItem;
            return lastItem;
        }
        itemRow++;

        // Get the section count
        int sectionCount = sections.size();
        int nextSection = 0;
        while (nextSection < sectionCount) {
            ArrayList<Object> sectionList = sections.get(nextSection);
            if (itemRow < sectionList.size()) {
                return focusItem = sectionList.get(itemRow);
            }
            nextSection++;
            // Overflow carries into the next section's first row.
            itemRow = 0; // As we move into the next section now
        }

        // If not, just use the last of the whole array
        focusItem = lastItem;
        return lastItem;
    }
}
