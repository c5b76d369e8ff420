package objects;

/**
 * One comment on a news article: the commenter's name, the date text and the comment. CommentAdapter
 * shows the name as the row title.
 */
public class CommentObject {

    String _name;
    String _date;
    String _content;

    public CommentObject(String name, String date, String content){
        this._name = name;
        this._date = date;
        this._content = content;
    }

    // the commenter's name
    public String getTitle(){
        return this._name;
    }

    public String getDate(){
        return this._date;
    }

    public String getContent(){
        return this._content;
    }
}
