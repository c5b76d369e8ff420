/*
 * Holds a category's primary key, slug, title and notification string, filled by the four-argument
 * constructor or by the setters. CategoryAdapter shows the title and uses the notification string
 * to decide whether a badge appears.
 */
package objects;

public class Category {

    /**
     * The notification is kept as text; CategoryAdapter hides the badge when it equals "0".
     */
    private String _slug, _title, _notification;
    private int _pk;
    // Constructors
    public Category() {}
    public Category(int pk, String slug, String title, String notification){
        this._pk = pk;
        this._slug = slug;
        this._title = title;
        this._notification = notification;
    }

    public void setPk(int pk) {
        this._pk = pk;
    }

    public int getPk() {
        return this._pk;
    }

    public void setSlug(String slug) {
        this._slug = slug;
    }

    public String getSlug() {
        return this._slug;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getTitle() {
        return this._title;
    }

    public void setNotification(String notification) {
        this._notification = notification;
    }

    public String getNotification() {
        return this._notification;
    }
}
