/*
 * Plain data holder for a forum comment: ids, vote figures, date, content and author details. It
 * is filled by the full constructor or the setters, and FCommentAdapter reads its name, content
 * and date. The full constructor sets every field except _subCategory, which stays 0 until
 * setSubCategory is called.
 */
package objects;

public class FCommentObject {
    /**
     * These fields are package-private, so other classes in this package can read or write them
     * without the accessors.
     */
    int _pk, _vote, _post, _author,_setUpOrDownVote;
    int _subCategory;
    String _date, _content, _username, _email;

    public FCommentObject(){}

    public FCommentObject(int pk, String date, String content, String username, String email, int author, int vote, int post, int setUpOrDownVote){
        this._pk = pk;
        this._content = content;
        this._date = date;
        this._username = username;
        this._email = email;
        this._author = author;
        this._vote = vote;
        this._post = post;
        this._setUpOrDownVote= setUpOrDownVote;
    }

    public int getPk() {
        return _pk;
    }

    public void setPk(int pk) {
        this._pk = pk;
    }

    /**
     * Reads the _setUpOrDownVote field, which setUpOrDownVote writes; getVote and setVote handle
     * the separate _vote field.
     */
    public int getUpOrDownVote() {
        return _setUpOrDownVote;
    }

    public void setUpOrDownVote(int setUpOrDownVote) {
        this._setUpOrDownVote = setUpOrDownVote;
    }

    public int getPost() {
        return _post;
    }

    public void setPost(int post) {
        this._post = post;
    }

    public int getAuthor() {
        return _author;
    }

    public void setAuthor(int author) {
        this._author = author;
    }

    public int getVote() {
        return _vote;
    }

    public void setVote(int vote) {
        this._vote = vote;
    }


    public String getContent() {
        return _content;
    }

    public void setContent(String _content) {
        this._content = _content;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String _date) {
        this._date = _date;
    }

    public String getUserName() {
        return _username;
    }

    public void setUserName(String _username) {
        this._username = _username;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String _email) {
        this._email = _email;
    }

    public int getSubCategory() {
        return _subCategory;
    }

    public void setSubCategory(int subCategory) {
        this._subCategory = subCategory;
    }

}
