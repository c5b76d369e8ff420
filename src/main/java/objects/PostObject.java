/*
 * Plain data holder for a post: key, title, date-time, content, author name, email, vote total,
 * author id, comment count and an up-or-down vote value. PostAdapter reads it through the getters.
 */
package objects;

public class PostObject {

    /**
     * Package-private fields; unset ints default to 0 and unset strings to null.
     */
    int _pk;
    String _title;
    String _datetime;
    String _content;
    String _username;
    String _email;
    int _vote;
    /**
     * Numeric author id, kept separately from the username and email strings.
     */
    int _author;
    int _commentCount;
    /**
     * Both full constructors set this together with the vote total; PostAdapter does not display
     * it.
     */
    int _upOrDownVote;

    // Empty constructor
    public PostObject(){

    }
    // constructor
    public PostObject(int pk, String title, String date_time, String content, String username, String email, int vote, int author, int upOrDownVote) {
        // This constructor leaves the comment count at 0.
        this._pk=pk;
        this._title = title;
        this._datetime = date_time;
        this._content = content;
        this._username=username;
        this._email=email;
        this._vote=vote;
        this._author=author;
        this._upOrDownVote=upOrDownVote;
    }

    /**
     * Same as the nine-argument constructor, but it also sets the comment count.
     */
    public PostObject(int pk, String title, String date_time, String content, String username, String email, int vote, int author, int upOrDownVote, int commentCount) {
        this._pk=pk;
        this._title = title;
        this._datetime = date_time;
        this._content = content;
        this._username=username;
        this._email=email;
        this._vote=vote;
        this._author=author;
        this._upOrDownVote=upOrDownVote;
        this._commentCount=commentCount;
    }

    /**
     * Returns the value set by a constructor or by setUpOrDownVote; the class applies no range to
     * it.
     */
    public int getUpOrDownVote() {
        return _upOrDownVote;
    }

    public void setUpOrDownVote(int _upOrDownVote) {
        this._upOrDownVote = _upOrDownVote;
    }

    // getting ID
    public int getPk(){
        return this._pk;
    }

    // setting id
    public void setPk(int pk){
        this._pk = pk;
    }


    /**
     * Only the ten-argument constructor or the setter sets this count.
     */
    public int getCommentCount() {
        return _commentCount;
    }

    public void setCommentCount(int _commentCount) {
        this._commentCount = _commentCount;
    }

    // getting vote
    public int getVote() {
        return _vote;
    }

    // setting vote
    public void setVote(int _vote) {
        this._vote = _vote;
    }

    // getting author
    public int getAuthor(){
        return this._author;
    }

    // setting author
    public void setAuthor(int author){
        this._author = author;
    }


    // getting title
    public String getTitle(){
        return this._title;
    }

    // setting title
    public void setTitle(String title){
        this._title = title;
    }

    // getting datetime
    public String getDatetime(){
        return this._datetime;
    }

    // setting datetime
    public void setDatetime(String date_time){
        this._datetime = date_time;
    }

    // getting content
    public String getContent() {
        return _content;
    }
    // setting content
    public void setContent(String _content) {
        this._content = _content;
    }

    // getting userName
    public String getUserName() {
        return _username;
    }
    // setting userName
    public void setUserName(String _username) {
        this._username = _username;
    }

    // getting email
    public String getEmail() {
        return _email;
    }
    // setting email
    public void setEmail(String _email) {
        this._email = _email;
    }
}
