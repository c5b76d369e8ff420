/*
 * Plain getters and setters hold the nine fields, and the class converts both ways. convertToJSON
 * writes every field under the JSON_ constants, and convertJsonToMessage reads them back with
 * defaults. A message survives the round trip, except that a null text field comes back as "".
 */
package objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message. The fields follow the columns of the message table in DatabaseHelper; the
 * JSON form, which travels through the broker, carries every field under the keys below.
 */
public class Message {

    /**
     * These names are the wire format. Renaming one changes both directions at once, but messages
     * already serialised under the old name would read back as "" or 0 for that field.
     */
    static final String JSON_ID = "id";
    static final String JSON_UID = "uid";
    static final String JSON_USERNAME = "username";
    static final String JSON_EMAIL = "email";
    static final String JSON_BODY = "body";
    static final String JSON_TIMESTAMP = "timestamp";
    static final String JSON_ROOM = "room";
    static final String JSON_READ = "read";
    static final String JSON_SENT = "sent";

    int _id;
    String _uid;
    String _username;
    String _email;
    String _body;
    String _timestamp;
    int _room;
    int _read;
    int _sent;

    // Empty constructor
    public Message(){

    }

    /**
     * Argument order matters: the five strings uid, username, email, body and timestamp are
     * accepted in any order by the compiler.
     */
    public Message(int id, String uid, String username, String email, String body, String timestamp, int room, int read, int sent){
        this._id = id;
        this._uid = uid;
        this._username = username;
        this._email = email;
        this._body = body;
        this._timestamp = timestamp;
        this._room = room;
        this._read = read;
        this._sent = sent;
    }

    public int getId(){
        return this._id;
    }

    public void setId(int id){
        this._id = id;
    }

    public String getUId(){
        return this._uid;
    }

    public void setUId(String uid){
        this._uid = uid;
    }

    public String getusername(){
        return this._username;
    }

    public void setusername(String username){
        this._username = username;
    }

    public String getemail(){
        return this._email;
    }

    public void setemail(String email){
        this._email = email;
    }

    public String getbody(){
        return this._body;
    }

    public void setbody(String body){
        this._body = body;
    }

    public String gettimestamp(){
        return this._timestamp;
    }

    public void settimestamp(String timestamp){
        this._timestamp = timestamp;
    }

    public int getRoom(){
        return this._room;
    }

    public void setRoom(int room){
        this._room = room;
    }

    public int getRead(){
        return this._read;
    }

    public void setRead(int read){
        this._read = read;
    }

    public int getSent(){
        return this._sent;
    }

    public void setSent(int sent){
        this._sent = sent;
    }

    public JSONObject convertToJSON(){
        JSONObject jObj = new JSONObject();
        try {
            // org.json's put drops the key when the value is null. A message from the empty
            // constructor therefore serialises without its text keys.
            jObj.put(JSON_ID, _id);
            jObj.put(JSON_UID, _uid);
            jObj.put(JSON_USERNAME, _username);
            jObj.put(JSON_EMAIL, _email);
            jObj.put(JSON_BODY, _body);
            jObj.put(JSON_TIMESTAMP, _timestamp);
            jObj.put(JSON_ROOM, _room);
            jObj.put(JSON_READ, _read);
            jObj.put(JSON_SENT, _sent);
        } catch (JSONException e) {
            // The keys are non-null constants and the values are ints or strings, so put is not
            // expected to throw here; the catch only logs.
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * Reads the keys that convertToJSON writes. A missing key leaves that field empty ("" or 0);
     * text that is not a JSON object gives an empty message.
     */
    public static Message convertJsonToMessage(String json){
        Message message = new Message();
        try {
            JSONObject jObj = new JSONObject(json);
            // optInt also converts numeric text: "id":"12" gives 12, while a non-numeric value
            // gives 0.
            message.setId(jObj.optInt(JSON_ID));
            // optString turns a non-string value into its text, so a number 5 becomes "5".
            message.setUId(jObj.optString(JSON_UID));
            message.setusername(jObj.optString(JSON_USERNAME));
            message.setemail(jObj.optString(JSON_EMAIL));
            message.setbody(jObj.optString(JSON_BODY));
            message.settimestamp(jObj.optString(JSON_TIMESTAMP));
            message.setRoom(jObj.optInt(JSON_ROOM));
            message.setRead(jObj.optInt(JSON_READ));
            message.setSent(jObj.optInt(JSON_SENT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is never null. A failed parse can be recognised only by its fields all being
        // "" or 0.
        return message;
    }
}
