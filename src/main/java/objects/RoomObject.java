package objects;

/**
 * Data holder for one chat room. The unread count is not part of either constructor.
 */
public class RoomObject {

    int _pk;
    String _type;
    private String _name;
    private String _routing_key;
    int _subscribed;
    int _unreadCount;

    // Empty constructor
    public RoomObject(){

    }
    // constructor
    public RoomObject(int pk,String name, String type, String routing_key, int subscribed) {
        this._pk=pk;
        this._type = type;
        this._name = name;
        this._routing_key=routing_key;
        this._subscribed=subscribed;
    }

    // getting ID
    public int getPk(){
        return this._pk;
    }

    // setting id
    public void setPk(int pk){
        this._pk = pk;
    }

    // getting name
    public String get_name() {
        return _name;
    }
    // setting name
    public void set_name(String _name) {
        this._name = _name;
    }

    // getting routing key
    public String get_routing_key() {
        return _routing_key;
    }
    // setting routing key
    public void set_routing_key(String _routing_key) {
        this._routing_key = _routing_key;
    }

    // getting type
    public String getType() {
        return _type;
    }
    // setting type
    public void setType(String _type) {
        this._type = _type;
    }

    // getting subscribed
    public int getSubscribed() {
        return _subscribed;
    }
    // setting subscribed
    public void setSubscribed(int _subscribed) {
        this._subscribed = _subscribed;
    }
    // overriding toString so that the room name gets displayed
    @Override
    public String toString(){
        return this._name;
    }

    public int getUnreadCount() {
        return _unreadCount;
    }

    public void setUnreadCount(int _unreadCount) {
        this._unreadCount = _unreadCount;
    }
}
