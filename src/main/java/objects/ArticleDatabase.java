/*
 * This is a plain holder with no checks. The full constructor sets all five fields; the empty one
 * leaves them 0 and null, to be filled through the setters.
 */
package objects;

/**
 * One saved article as stored in the article table of DatabaseHelper: key, title, date, summary
 * and the full content.
 */
public class ArticleDatabase {

    /**
     * The fields are package-private, so classes in objects can read them directly as well as
     * through the getters.
     */
    int _pk;
    String _title;
    String _date;
    String _summary;
    String _content;

    // Empty constructor
    public ArticleDatabase(){

    }

    /**
     * Argument order is pk, title, date, summary, content. Swapping two of the string arguments
     * still compiles but stores them in the wrong fields.
     */
    public ArticleDatabase(int pk, String title, String date, String summary, String content){
        this._pk = pk;
        this._title = title;
        this._date = date;
        this._summary = summary;
        this._content = content;
    }

    public int getPk(){
        return this._pk;
    }

    public void setPk(int pk){
        this._pk = pk;
    }

    public String getTitle(){
        return this._title;
    }

    public void setTitle(String title){
        this._title = title;
    }

    public String getDate(){
        return this._date;
    }

    public void setDate(String date){
        this._date = date;
    }

    public String getSummary(){
        return this._summary;
    }

    public void setSummary(String summary){
        this._summary = summary;
    }

    public String getContent(){
        return this._content;
    }

    public void setContent(String content){
        this._content = content;
    }
}
