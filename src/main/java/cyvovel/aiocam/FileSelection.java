/*
 * Keeps one shared, process-wide list of selected items, reached through getInstance because the
 * constructor is private.
 */
package cyvovel.aiocam;

import java.util.ArrayList;
import java.util.List;

public class FileSelection {
    private List items = new ArrayList<>();
    private static final FileSelection instance = new FileSelection();

    private FileSelection() {
    }

    public static FileSelection getInstance() {
        return instance;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List selectedItems) {
        // Refills the list in place, so lists already returned by getItems see the change; a null
        // argument leaves it empty.
        this.items.clear();
        if (selectedItems != null) {
            this.items.addAll(selectedItems);
        }
    }

}
