/*
 * Plain holder for one news entry: a numeric key plus title, summary and date strings, filled by
 * the four-argument constructor or by setters and read by NewsListAdapter when binding a row.
 */
package objects;

public class NewsList {

    /**
     * Package-private fields; the empty constructor leaves the key at 0 and the strings null.
     */
    int _pk;
    String _title;
    String _summary;
    String _date;

    // Empty constructor
    public NewsList(){

    }
    // constructor
    public NewsList(int pk, String title, String summary, String date){
        this._pk = pk;
        this._title = title;
        this._summary = summary;
        this._date = date;
    }


    // getting ID
    public int getPk(){
        return this._pk;
    }

    // setting id
    public void setPk(int pk){
        this._pk = pk;
    }

    // getting title
    public String getTitle(){
        return this._title;
    }

    // setting title
    public void setTitle(String title){
        this._title = title;
    }

    // getting summary
    public String getSummary(){
        return this._summary;
    }

    // setting summary
    public void setSummary(String summary){
        this._summary = summary;
    }

    // getting date
    public String getDate(){
        return this._date;
    }

    // setting date
    public void setDate(String date){
        this._date = date;
    }
}
