/*
 * Pairs a drawer item name with an int resource id, set by the two-argument constructor or the
 * setters; the no-argument constructor leaves the name null and the id 0.
 */
package objects;

public class DrawerItem {

    /* Constructors */
    public DrawerItem() {}
    public DrawerItem(String item_name, int id){
        this._itemName = item_name;
        this._resId = id;
    }

    public int getResId() {
        return this._resId;
    }

    public void setResId(int id) {
        this._resId = id;
    }

    public String getItemName() {
        return this._itemName;
    }

    public void setItemName(String itemName) {
        this._itemName = itemName;
    }

    //Variables of the Class
    private String _itemName;
    private int _resId;

}
