/*
 * Holds a forum's primary key, name and notification text for ForumAdapter. The two-argument
 * constructor leaves the notification null; the three-argument constructor or setNotification
 * supplies the string that the adapter compares against "0".
 */
package objects;

public class ForumObject {
    int _pk;
    String _name, _notification;

    public ForumObject(){}
    public ForumObject(int pk, String name){
        this._pk = pk;
        this._name = name;
    }

    public ForumObject(int pk, String name, String notification){
         this._pk = pk;
         this._name = name;
         this._notification = notification;
     }

    public int getPk() {
        return _pk;
    }

    public void setPk(int pk) {
        this._pk = pk;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }
    public void setNotification(String notification){
        this._notification = notification;
    }

    public String getnotification(){
        return _notification;
    }

}
