/*
 * Stores articles, categories, article-to-category links, chat rooms and messages in one SQLite
 * database on the device. Callers reach the shared instance through getInstance. Every data method
 * wraps its work in openDatabase and closeDatabase, which share a reference count: the writable
 * connection opens on the first open and closes when the count falls back to zero. Most reads copy
 * Cursor columns by position into ArticleDatabase, Category, RoomObject or Message objects, so
 * those positions must follow the column order fixed in onCreate. Articles reach categories only
 * through rows of the link table; createFirst seeds the fixed category list and copySaved links
 * every stored article to category 2.
 */
package utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import objects.ArticleDatabase;
import objects.Category;
import objects.Message;
import objects.NewsList;
import objects.RoomObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and runs
     * onUpgrade when the stored one is lower, so raising it triggers onUpgrade on existing
     * installs.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String MESSAGE_TABLE = "messages";
    /**
     * The single helper handed out by getInstance; mOpenCounter and mDatabase live on it, so the
     * open/close counting only works when all callers share this object.
     */
    private static DatabaseHelper sInstance;

    /**
     * Synchronized so two threads calling this at once cannot each build a helper. The application
     * context is stored instead of the caller's context, so the helper does not keep a short-lived
     * component alive.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public static final String ROOM_TABLE = "rooms";
    /**
     * KEY_MID, KEY_MAPID and KEY_RID all name "_id", each in its own table (messages, map and
     * rooms), so one constant works for any of them.
     */
    public static final String KEY_MID = "_id";
    public static final String KEY_MAPID = "_id";
    public static final String KEY_RID = "_id";
    /**
     * Articles use "pk" as their key and categories use "_cid" (KEY_CID), unlike the "_id" of the
     * other three tables.
     */
    public static final String KEY_AID = "pk";
    public static final String KEY_UID = "uid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DATE = "date";
    public static final String KEY_ROOMNAME = "roomname";
    public static final String KEY_ROOMTYPE = "roomtype";
    public static final String KEY_ROOM_ROUTING_KEY = "routingkey";
    public static final String KEY_ROOM_SUB = "subscribed";

    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_BODY = "body";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_READ = "read";
    public static final String KEY_SENT = "sent";
    public static final String KEY_ROOM = "room_id";
    private static final String DATABASE_NAME = "articleDatabase";
    private static final String ARTICLE_TABLE = "articles";
    private static final String CATEGORY_TABLE = "categories";
    private static final String MAP_TABLE = "map";

    public static final String KEY_CATEGORY = "category";

    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CID = "_cid";
    public static final String KEY_ARTICLE_ID = "article_id";

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the connection stays open
     * while this is above zero.
     */
    private int mOpenCounter;

    /**
     * The connection shared by every data method between an openDatabase call and its matching
     * closeDatabase.
     */
    private SQLiteDatabase mDatabase;

    /**
     * A helper built here directly has its own counter and connection, separate from the instance
     * getInstance returns.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Articles and categories use a plain
        // integer primary key, so their ids come from the caller (createEntry and createCategory
        // put getPk into the key column). The map, rooms and messages tables use autoincrement, so
        // SQLite assigns ever-rising ids and does not reuse the ids of deleted rows.
        String CREATE_ARTICLE_TABLE = "CREATE TABLE " + ARTICLE_TABLE + " ("
                + KEY_AID + " integer primary key, "
                + KEY_TITLE + " varchar, "
                + KEY_DATE + " varchar, "
                + KEY_SUMMARY + " varchar, "
                + KEY_CONTENT + " varchar );";
        db.execSQL(CREATE_ARTICLE_TABLE);

        String CREATE_CATEGORY_TABLE = "CREATE TABLE " + CATEGORY_TABLE + " ("
                + KEY_CID + " integer primary key, "
                + KEY_CATEGORY + " varchar);";
        db.execSQL(CREATE_CATEGORY_TABLE);

        // Each map row links one article id to one category id. No unique constraint covers the
        // pair, so the same link can be stored more than once; getAllArticles uses EXISTS, so a
        // duplicated link still yields the article only once.
        String CREATE_MAP_TABLE = "CREATE TABLE " + MAP_TABLE + " ("
                + KEY_MAPID + " integer primary key autoincrement, "
                + KEY_ARTICLE_ID + " INTEGER, "
                + KEY_CATEGORY_ID + " INTEGER, "
                + "FOREIGN KEY(" + KEY_ARTICLE_ID + ") REFERENCES " + ARTICLE_TABLE + "(" + KEY_AID + ")" + ", "
                + "FOREIGN KEY(" + KEY_CATEGORY_ID + ") REFERENCES " + CATEGORY_TABLE + "(" + KEY_CID + "));";
        db.execSQL(CREATE_MAP_TABLE);

        // Column order here (_id, roomname, roomtype, routingkey, subscribed) is the order that
        // the RoomObject readers use for positions 0 to 4. The subscribed column holds 1 for a
        // subscribed room, which is the value getSubscribedRoom and searchSubscribedRooms filter
        // on.
        String CREATE_ROOM_TABLE = "CREATE TABLE " + ROOM_TABLE + " ("
                + KEY_RID + " integer primary key autoincrement, "
                + KEY_ROOMNAME + " varchar, "
                + KEY_ROOMTYPE + " varchar, "
                + KEY_ROOM_ROUTING_KEY + " varchar, "
                + KEY_ROOM_SUB + " integer);";
        db.execSQL(CREATE_ROOM_TABLE);

        // Column order here (_id, username, email, body, timestamp, room_id, read, sent, uid)
        // matches positions 0 to 8 in every Message reader below. read and sent are stored as
        // integers, and getUnreadMessageCount treats read = 0 as unread.
        String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MESSAGE_TABLE + " ("
                + KEY_MID + " integer primary key autoincrement, "
                + KEY_USERNAME + " varchar, "
                + KEY_EMAIL + " varchar, "
                + KEY_BODY + " varchar, "
                + KEY_TIMESTAMP + " varchar, "
                + KEY_ROOM + " INTEGER, "
                + KEY_READ + " INTEGER, "
                + KEY_SENT + "  INTEGER, "
                + KEY_UID + " varchar, "
                + "FOREIGN KEY(" + KEY_ROOM + ") REFERENCES " + ROOM_TABLE + "(" + KEY_RID + "));";
        db.execSQL(CREATE_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any stored version below 4. It adds only the rooms and messages tables and
        // leaves articles, categories and map with their data. It expects an older database that
        // has neither table yet, because a plain CREATE TABLE fails when the table already exists.
        String CREATE_ROOM_TABLE = "CREATE TABLE " + ROOM_TABLE + " ("
                + KEY_RID + " integer primary key autoincrement, "
                + KEY_ROOMNAME + " varchar, "
                + KEY_ROOMTYPE + " varchar, "
                + KEY_ROOM_ROUTING_KEY + " varchar, "
                + KEY_ROOM_SUB + " integer);";
        db.execSQL(CREATE_ROOM_TABLE);

        String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MESSAGE_TABLE + " ("
                + KEY_MID + " integer primary key autoincrement, "
                + KEY_USERNAME + " varchar, "
                + KEY_EMAIL + " varchar, "
                + KEY_BODY + " varchar, "
                + KEY_TIMESTAMP + " varchar, "
                + KEY_ROOM + " INTEGER, "
                + KEY_READ + " INTEGER, "
                + KEY_SENT + "  INTEGER, "
                + KEY_UID + " varchar, "
                + "FOREIGN KEY(" + KEY_ROOM + ") REFERENCES " + ROOM_TABLE + "(" + KEY_RID + "));";
        db.execSQL(CREATE_MESSAGE_TABLE);
    }

    /**
     * Synchronized together with closeDatabase so the count and the connection change as one step.
     * Example: open (count 1, connection opened), open (count 2, same connection returned), close
     * (count 1, still open), close (count 0, connection closed).
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Each call must match one earlier openDatabase; the connection is closed only when this call
     * brings the count to exactly zero.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }

    public void createFirst() {
        // Ids 2 to 23 pair index by index with the 22 titles below, so "2" goes with "Current
        // Affairs" and "23" with "Days and Dates". Both arrays must keep the same length and
        // order, because the loop runs to PK.length and reads TITLE at the same index.
        String[] PK = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};

        String[] TITLE = {
                "Current Affairs",
                "Exam News",
                "Indian Economy",
                "Health, Defence, Science & Tech",
                "Polity",
                "Ecology",
                "Geography",
                "History and Culture",
                "World Affairs",
                "Psychology",
                "Sports",
                "Opinion",
                "Conferences",
                "People",
                "Awards",
                "Books in News",
                "India and The World",
                "Institutions and Organisations",
                "Vocabulary",
                "Public Administration",
                "National",
                "Days and Dates"};

        // createCategory uses replace, so running this seeding again overwrites the rows with
        // these ids instead of failing on duplicate keys.
        for (int i = 0; i < PK.length; i++) {
            // createCategory stores only the pk and title of this object, so the other constructor
            // arguments do not reach the table.
            Category c = new Category(Integer.parseInt(PK[i]), null, TITLE[i], "0");
            createCategory(c);
        }
    }

    /**
     * Adds one map row linking every row of the articles table to category 2, the first id seeded
     * by createFirst. Each call inserts fresh links, so calling it twice stores each pair twice.
     */
    public void copySaved() {
        ArrayList<ArticleDatabase> articleList = new ArrayList<>();
        articleList = getSavedArticles();

        if (articleList != null) {
            for (int i = 0; i < articleList.size(); i++) {
                ArticleDatabase article = new ArticleDatabase();
                article = articleList.get(i);

                int aid = article.getPk();
                createMap(aid, 2);
            }
        }
    }

    /**
     * Reads every article whatever its category, taking columns 0 to 4 in onCreate order (pk,
     * title, date, summary, content). On an empty table it returns an empty list.
     */
    public ArrayList<ArticleDatabase> getSavedArticles() {
        ArrayList<ArticleDatabase> articleList = new ArrayList<ArticleDatabase>();
        String selectQuery = "SELECT * FROM " + ARTICLE_TABLE;

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ArticleDatabase article = new ArticleDatabase();
                article.setPk(cursor.getInt(0));
                article.setTitle(cursor.getString(1));
                article.setDate(cursor.getString(2));
                article.setSummary(cursor.getString(3));
                article.setContent(cursor.getString(4));
                articleList.add(article);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return articleList;
    }

    /**
     * Inserts with the caller's pk as the key. insert returns the new row id, which equals pk for
     * this integer-key table, or -1 when the insert fails, for example when a row with that pk
     * already exists.
     */
    public long createEntry(ArticleDatabase entry) {
        long value;
        openDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_AID, entry.getPk());
        initialValues.put(KEY_TITLE, entry.getTitle());
        initialValues.put(KEY_DATE, entry.getDate());
        initialValues.put(KEY_SUMMARY, entry.getSummary());
        initialValues.put(KEY_CONTENT, entry.getContent());
        value = mDatabase.insert(ARTICLE_TABLE, null, initialValues);
        closeDatabase();

        return value;
    }

    /**
     * replace acts as INSERT OR REPLACE: a row that already has this _cid is removed and written
     * again with the new title, so seeding the same id twice leaves one row. It returns the row
     * id, or -1 on failure.
     */
    public long createCategory(Category entry) {
        long cid;

        openDatabase();
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_CID, entry.getPk());
        initialValues.put(KEY_CATEGORY, entry.getTitle());

        cid = mDatabase.replace(CATEGORY_TABLE, null, initialValues);
        closeDatabase();

        return cid;
    }

    /**
     * Writes one link without checking that either id exists in its table. The returned value is
     * the new map row's _id, or -1 on failure.
     */
    public long createMap(int article, int category) {
        long mid;
        openDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ARTICLE_ID, article);
        initialValues.put(KEY_CATEGORY_ID, category);

        mid = mDatabase.insert(MAP_TABLE, null, initialValues);
        closeDatabase();

        return mid;
    }

    /**
     * The room id comes from autoincrement, so the returned value is the new room's _id, or -1 on
     * failure. Pass 1 as subscribed to have the room picked up by the subscribed-room queries.
     */
    public long createRoom(String name, String type, String routing_key, int subscribed) {
        long rid;
        openDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROOMNAME, name);
        initialValues.put(KEY_ROOMTYPE, type);
        initialValues.put(KEY_ROOM_ROUTING_KEY, routing_key);
        initialValues.put(KEY_ROOM_SUB, subscribed);
        rid = mDatabase.insert(ROOM_TABLE, null, initialValues);
        closeDatabase();
        return rid;
    }

    /**
     * The row is found by _aid, but the key column is also rewritten from entry.getPk(), so an
     * entry with a different pk moves the article to that key. Returns true when at least one row
     * changed, and false when no article has _aid.
     */
    public boolean updateEntry(int _aid, ArticleDatabase entry) {
        openDatabase();
        ContentValues args = new ContentValues();
        args.put(KEY_AID, entry.getPk());
        args.put(KEY_TITLE, entry.getTitle());
        args.put(KEY_DATE, entry.getDate());
        args.put(KEY_SUMMARY, entry.getSummary());
        args.put(KEY_CONTENT, entry.getContent());

        // _aid is an int, so it is written straight into the WHERE text without binding.
        boolean updated = mDatabase.update(ARTICLE_TABLE, args, KEY_AID + " = " + _aid, null) > 0;
        closeDatabase();
        return updated;
    }

    /**
     * Same pattern as updateEntry: the row is found by _cid, and its key is rewritten from
     * categories.getPk().
     */
    public boolean updateCategory(int _cid, Category categories) {
        openDatabase();
        ContentValues args = new ContentValues();
        args.put(KEY_CID, categories.getPk());
        args.put(KEY_CATEGORY, categories.getTitle());
        boolean updated = mDatabase.update(CATEGORY_TABLE, args, KEY_CID + " = " + _cid, null) > 0;
        closeDatabase();
        return updated;
    }

    /**
     * Finds the room by _rid and rewrites all five columns, including _id, from the RoomObject.
     * Returns true when a row changed.
     */
    public boolean updateRoom(int _rid, RoomObject room) {
        openDatabase();
        ContentValues args = new ContentValues();
        args.put(KEY_RID, room.getPk());
        args.put(KEY_ROOMNAME, room.get_name());
        args.put(KEY_ROOMTYPE, room.getType());
        args.put(KEY_ROOM_ROUTING_KEY, room.get_routing_key());
        args.put(KEY_ROOM_SUB, room.getSubscribed());
        boolean updated = mDatabase.update(ROOM_TABLE, args, KEY_RID + " = " + _rid, null) > 0;
        closeDatabase();
        return updated;
    }

    /**
     * Returns the cursor itself, moved to its first row, rather than an object. The caller owns it
     * and must close it. When no article has _aid the cursor has zero rows, so callers should
     * check getCount before reading.
     */
    public Cursor getEntry(int _aid) {
        openDatabase();
        Cursor cursor = null;
        cursor = mDatabase.query(true, ARTICLE_TABLE, new String[]{KEY_AID, KEY_TITLE,
                        KEY_DATE, KEY_SUMMARY, KEY_CONTENT}, KEY_AID + "=?",
                new String[]{String.valueOf(_aid)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            closeDatabase();
        } else {
            closeDatabase();
            cursor = null;
        }

        return cursor;
    }

    /**
     * Finds a category key by exact title match, or -1 for a title that is not stored (an article
     * topic the app leaves out). With duplicate titles, the first row returned is used.
     */
    public int getCategory(String category) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, CATEGORY_TABLE, new String[]{KEY_CID,
                KEY_CATEGORY}, KEY_CATEGORY + "=?",
                new String[]{category}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        closeDatabase();

        int id = cursor.getCount() > 0 ? cursor.getInt(cursor.getColumnIndex(KEY_CID)) : -1;

        cursor.close();
        return id;
    }

    /**
     * Expects a category with this id to exist. With no match the cursor has no row to read, and
     * getString fails.
     */
    public String getCategory(int id) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, CATEGORY_TABLE, new String[]{KEY_CID,
                KEY_CATEGORY}, KEY_CID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        closeDatabase();

        // The column is looked up by name rather than position, so this read does not depend on
        // the order of the projection above.
        String category = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY));

        cursor.close();
        return category;
    }

    /**
     * moveToFirst returns true only when at least one row matched, which makes it the existence
     * test. Both paths close the cursor and give back their openDatabase.
     */
    public boolean categoryExists(int id) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, CATEGORY_TABLE, new String[]{KEY_CID,
                KEY_CATEGORY}, KEY_CID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);


        if (cursor.moveToFirst()) {
            closeDatabase();
            cursor.close();
            return true;
        }

        cursor.close();
        closeDatabase();
        return false;
    }

    /**
     * Expects a room with this id to exist, because the name is read from the first row without
     * checking the row count.
     */
    public String getRoomName(int id) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, ROOM_TABLE, new String[]{KEY_RID, KEY_ROOMNAME, KEY_ROOMTYPE, KEY_ROOM_ROUTING_KEY, KEY_ROOM_SUB}, KEY_RID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        closeDatabase();
        String _name = cursor.getString(cursor.getColumnIndex(KEY_ROOMNAME));
        cursor.close();
        return _name;
    }

    /**
     * The routing key is bound as a parameter and must match exactly. The result is true when at
     * least one room has this key.
     */
    public boolean RoomExists(String rKey) {
        openDatabase();
        Cursor mCursor = mDatabase.rawQuery("SELECT * FROM " + ROOM_TABLE + " WHERE " + KEY_ROOM_ROUTING_KEY + "=?", new String[]{rKey});
        if (mCursor.moveToFirst()) {
            closeDatabase();
            mCursor.close();
            return true;
        }
        closeDatabase();
        mCursor.close();
        return false;
    }

    /**
     * Fills the RoomObject from positions 0 to 4, which follow the projection order above. Expects
     * the id to exist, because the first row is read without a count check.
     */
    public RoomObject getRoomObject(int id) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, ROOM_TABLE, new String[]{KEY_RID, KEY_ROOMNAME, KEY_ROOMTYPE, KEY_ROOM_ROUTING_KEY, KEY_ROOM_SUB}, KEY_RID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        closeDatabase();
        RoomObject room = new RoomObject();
        room.setPk(cursor.getInt(0));
        room.set_name(cursor.getString(1));
        room.setType(cursor.getString(2));
        room.set_routing_key(cursor.getString(3));
        room.setSubscribed(cursor.getInt(4));
        cursor.close();
        return room;
    }

    /**
     * createRoom does not keep routing keys unique, so when several rooms share rKey the first row
     * returned is used. RoomExists can confirm a match before this is called, since a missing key
     * leaves no row to read.
     */
    public RoomObject getRoomObject(String rKey) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, ROOM_TABLE, new String[]{KEY_RID, KEY_ROOMNAME, KEY_ROOMTYPE, KEY_ROOM_ROUTING_KEY, KEY_ROOM_SUB}, KEY_ROOM_ROUTING_KEY + "=?",
                new String[]{rKey}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        closeDatabase();
        RoomObject room = new RoomObject();
        room.setPk(cursor.getInt(0));
        room.set_name(cursor.getString(1));
        room.setType(cursor.getString(2));
        room.set_routing_key(cursor.getString(3));
        room.setSubscribed(cursor.getInt(4));
        cursor.close();
        return room;
    }

    /**
     * Returns the _id of the first room with this routing key. The key must exist, because the
     * value is read from the first row without checking the row count.
     */
    public int getRoom(String routing_key) {
        openDatabase();
        Cursor cursor = mDatabase.query(true, ROOM_TABLE, new String[]{KEY_RID, KEY_ROOMNAME, KEY_ROOMTYPE, KEY_ROOM_ROUTING_KEY, KEY_ROOM_SUB}, KEY_ROOM_ROUTING_KEY + "=?",
                new String[]{routing_key}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        closeDatabase();
        int _id = cursor.getInt(cursor.getColumnIndex(KEY_RID));
        cursor.close();
        return _id;
    }

    /**
     * Collects column 3 (routingkey) of every room whose subscribed value is exactly 1; any other
     * value counts as not subscribed. The HashSet keeps a key once even when several subscribed
     * rooms share it.
     */
    public HashSet<String> getSubscribedRoom() {
        HashSet<String> routing_keys = new HashSet<>();

        String query = "SELECT * FROM " + ROOM_TABLE + " WHERE " + KEY_ROOM_SUB + " = " + String.valueOf(1);
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                routing_keys.add(cursor.getString(3));
            } while (cursor.moveToNext());
        }
        closeDatabase();
        cursor.close();
        return routing_keys;
    }

    /**
     * Same filter as getSubscribedRoom, but returns full RoomObjects. With no ORDER BY, the order
     * is whatever SQLite returns.
     */
    public ArrayList<RoomObject> getSubscribedRooms() {
        ArrayList<RoomObject> rooms = new ArrayList<>();
        String query = "SELECT * FROM " + ROOM_TABLE + " WHERE " + KEY_ROOM_SUB + " = " + String.valueOf(1);
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                RoomObject room = new RoomObject();
                room.setPk(cursor.getInt(0));
                room.set_name(cursor.getString(1));
                room.setType(cursor.getString(2));
                room.set_routing_key(cursor.getString(3));
                room.setSubscribed(cursor.getInt(4));
                rooms.add(room);
            } while (cursor.moveToNext());
        }
        closeDatabase();
        cursor.close();
        return rooms;
    }

    /**
     * EXISTS keeps each article once even when the map holds several links to the same category,
     * where a JOIN would repeat it. Only positions 0 to 3 are copied, so the content field stays
     * unset on these objects; getEntry reads content.
     */
    public ArrayList<ArticleDatabase> getAllArticles(int category) {
        ArrayList<ArticleDatabase> articleList = new ArrayList<>();

        String query = "SELECT * FROM " + ARTICLE_TABLE + " WHERE EXISTS ( SELECT * FROM " + MAP_TABLE
                + " WHERE " + MAP_TABLE + "." + KEY_ARTICLE_ID + " = " + ARTICLE_TABLE + "." + KEY_AID
                + " AND " + MAP_TABLE + "." + KEY_CATEGORY_ID + " =" + String.valueOf(category) + ")";

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                ArticleDatabase article = new ArticleDatabase();
                article.setPk(cursor.getInt(0));
                article.setTitle(cursor.getString(1));
                article.setDate(cursor.getString(2));
                article.setSummary(cursor.getString(3));
                articleList.add(article);
            } while (cursor.moveToNext());
        }

        closeDatabase();

        return articleList;
    }

    /**
     * Returns every category with its pk and title; an empty table gives an empty list.
     */
    public ArrayList<Category> getAllCategories() {
        ArrayList<Category> categoryList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + CATEGORY_TABLE;
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.setPk(cursor.getInt(0));
                category.setTitle(cursor.getString(1));
                categoryList.add(category);
            } while (cursor.moveToNext());
        }

        closeDatabase();

        return categoryList;
    }

    /**
     * Builds one count per category in the order the category scan returns them, so index i lines
     * up with the i-th item of getAllCategories, which runs the same unordered SELECT. Each count
     * uses the EXISTS form, so an article linked twice to one category is counted once. Example:
     * article 5 linked to category 2 twice and to category 3 once adds 1 to each of those two
     * counts.
     */
    public List<Integer> getNumberOfArticlesInCateogry() {
        List<Integer> numberOfArticles = new ArrayList<>();
        ArrayList<Category> categoryList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + CATEGORY_TABLE;
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.setPk(cursor.getInt(0));
                category.setTitle(cursor.getString(1));
                categoryList.add(category);
            } while (cursor.moveToNext());
        }
        for (int i = 0; i < categoryList.size(); i++) {

            String query = "SELECT * FROM " + ARTICLE_TABLE + " WHERE EXISTS ( SELECT * FROM " + MAP_TABLE
                    + " WHERE " + MAP_TABLE + "." + KEY_ARTICLE_ID + " = " + ARTICLE_TABLE + "." + KEY_AID + " AND " + MAP_TABLE + "." + KEY_CATEGORY_ID + " =" + String.valueOf(categoryList.get(i).getPk()) + ")";
            // getCount runs the query to the end, so the value is the number of matching article
            // rows.
            numberOfArticles.add(mDatabase.rawQuery(query, null).getCount());
        }

        closeDatabase();

        return numberOfArticles;
    }

    /**
     * type must match roomtype exactly, and the result is sorted by name. SQLite's default text
     * ordering is case-sensitive, so "Zeta" sorts before "alpha".
     */
    public ArrayList<RoomObject> getAllRooms(String type) {
        ArrayList<RoomObject> roomList = new ArrayList<RoomObject>();
        String selectQuery = "SELECT * FROM " + ROOM_TABLE + " WHERE " + KEY_ROOMTYPE + " =  ? ORDER BY " + KEY_ROOMNAME;
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{type});

        if (cursor.moveToFirst()) {
            do {
                RoomObject room = new RoomObject();
                room.setPk(cursor.getInt(0));
                room.set_name(cursor.getString(1));
                room.setType(cursor.getString(2));
                room.set_routing_key(cursor.getString(3));
                room.setSubscribed(cursor.getInt(4));
                roomList.add(room);
            } while (cursor.moveToNext());
        }

        closeDatabase();

        return roomList;
    }

    /**
     * Returns every room of every type, unsorted, with positions 0 to 4 read as in the other room
     * readers.
     */
    public ArrayList<RoomObject> getAllRooms() {
        ArrayList<RoomObject> roomList = new ArrayList<RoomObject>();
        String selectQuery = "SELECT * FROM " + ROOM_TABLE;
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                RoomObject room = new RoomObject();
                room.setPk(cursor.getInt(0));
                room.set_name(cursor.getString(1));
                room.setType(cursor.getString(2));
                room.set_routing_key(cursor.getString(3));
                room.setSubscribed(cursor.getInt(4));
                roomList.add(room);
            } while (cursor.moveToNext());
        }

        closeDatabase();

        return roomList;
    }

    /**
     * Wrapping searchText in % makes LIKE a substring match, and SQLite's LIKE ignores case for
     * ASCII letters, so "gen" finds "General". A % or _ typed into searchText acts as a wildcard,
     * because it is passed through unescaped. The room type must still match exactly, and results
     * are sorted by name.
     */
    public ArrayList<RoomObject> searchRooms(String type, String searchText) {
        ArrayList<RoomObject> roomList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + ROOM_TABLE + " WHERE " + KEY_ROOMTYPE + " = ?"
                + " AND " + KEY_ROOMNAME + " LIKE ?"
                + " ORDER BY " + KEY_ROOMNAME;

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{String.valueOf(type), "%" + searchText + "%"});

        if (cursor.moveToFirst()) {
            do {
                RoomObject room = new RoomObject();
                room.setPk(cursor.getInt(0));
                room.set_name(cursor.getString(1));
                room.setType(cursor.getString(2));
                room.set_routing_key(cursor.getString(3));
                room.setSubscribed(cursor.getInt(4));
                roomList.add(room);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        // Writes the query text and the number of rooms found to the error log on every call.
        Log.e("DATABASE", selectQuery + " " + roomList.size());
        return roomList;
    }

    /**
     * Same substring match on roomname as searchRooms, but across all types, limited to rooms
     * whose subscribed value is 1.
     */
    public ArrayList<RoomObject> searchSubscribedRooms(String searchText) {
        ArrayList<RoomObject> roomList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + ROOM_TABLE + " WHERE "
                + " " + KEY_ROOM_SUB + " = " + String.valueOf(1)
                + " AND " + KEY_ROOMNAME + " LIKE ?"
                + " ORDER BY " + KEY_ROOMNAME;

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{"%" + searchText + "%"});

        if (cursor.moveToFirst()) {
            do {
                RoomObject room = new RoomObject();
                room.setPk(cursor.getInt(0));
                room.set_name(cursor.getString(1));
                room.setType(cursor.getString(2));
                room.set_routing_key(cursor.getString(3));
                room.setSubscribed(cursor.getInt(4));
                roomList.add(room);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return roomList;
    }

    /**
     * Link rows for the article are deleted first, so no map row is left pointing at the removed
     * article. The returned count comes only from the articles table, which gives 0 or 1 because
     * pk is unique.
     */
    public long deleteEntry(int _aid) {
        long value;
        openDatabase();
        mDatabase.delete(MAP_TABLE, KEY_ARTICLE_ID + "=" + String.valueOf(_aid), null);
        value = mDatabase.delete(ARTICLE_TABLE, KEY_AID + "=" + String.valueOf(_aid), null);
        closeDatabase();
        return value;
    }

    /**
     * Only the category row is removed; map rows carrying this category_id stay in place.
     */
    public void deleteCategory(int _cid) {
        openDatabase();
        mDatabase.delete(CATEGORY_TABLE, KEY_CID + "=" + String.valueOf(_cid), null);
        closeDatabase();
    }

    /**
     * Only the room row is removed; messages whose room_id points to it stay in place.
     */
    public void deleteRoom(int _rid) {
        openDatabase();
        mDatabase.delete(ROOM_TABLE, KEY_RID + "=" + String.valueOf(_rid), null);
        closeDatabase();
    }

    /**
     * MAX always produces exactly one row, so moveToFirst succeeds even on an empty table, where
     * the value in that row is NULL.
     */
    public int getHighestID() {
        openDatabase();
        Cursor cur = mDatabase.rawQuery("SELECT MAX(" + KEY_AID + ") FROM " + ARTICLE_TABLE, null);
        cur.moveToFirst();
        int ID = cur.getInt(0);
        cur.close();
        closeDatabase();
        return ID;
    }

    /**
     * The LIKE filter runs on the content column. Returned items carry pk, title, date and
     * summary.
     */
    public ArrayList<NewsList> searchArticlesTitle(String searchText) {
        ArrayList<NewsList> articleList = new ArrayList<NewsList>();
        String selectQuery = "SELECT * FROM " + ARTICLE_TABLE + " WHERE " + KEY_CONTENT + " LIKE ?";

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{"%" + searchText + "%"});

        if (cursor.moveToFirst()) {
            do {
                NewsList article = new NewsList();
                article.setPk(cursor.getInt(0));
                article.setTitle(cursor.getString(1));
                article.setDate(cursor.getString(2));
                article.setSummary(cursor.getString(3));
                articleList.add(article);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return articleList;
    }

    /**
     * Reads messages from every room with no ORDER BY, filling each Message from positions 0 to 8
     * in onCreate order.
     */
    public ArrayList<Message> getAllMessages() {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE;

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }

    /**
     * room is an int placed directly into the WHERE text. Rows come back in whatever order SQLite
     * chooses.
     */
    public ArrayList<Message> getAllMessages(int room) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_ROOM + " = " + String.valueOf(room);

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }

    /**
     * Counts messages in the room whose read value is exactly 0; any other value is treated as
     * read. Only the row count is used, and no row values are read.
     */
    public int getUnreadMessageCount(int room) {
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_ROOM + " = " + String.valueOf(room) + " AND " + KEY_READ + " = 0";
        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        closeDatabase();
        return count;
    }

    /**
     * Orders by _id descending. Because autoincrement gives later inserts higher ids, the newest
     * message comes first.
     */
    public ArrayList<Message> getAllMessagesReverse(int room) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_ROOM + " = " + String.valueOf(room) + " ORDER BY " + KEY_MID + " DESC";

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }

    /**
     * BETWEEN includes both ends, so from 10 and to 12 returns ids 10, 11 and 12 where they exist.
     * When from is greater than to, nothing matches. Messages from every room are included, with
     * no guaranteed order.
     */
    public ArrayList<Message> getAllMessagesBetween(int from, int to) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_MID + " BETWEEN " + from + " AND " + to;

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }

    /**
     * Same inclusive id range as the two-argument form, limited to one room.
     */
    public ArrayList<Message> getAllMessagesBetween(int from, int to, int room) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_ROOM + " = " + String.valueOf(room) + " AND " + KEY_MID + " BETWEEN " + from + " AND " + to;

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }

    /**
     * Pages backward through a room: takes ids strictly below lastId, newest first, at most limit
     * rows. Example: lastId 100 and limit 20 return ids 99 down to 80 when all exist. Passing the
     * last element's id (80) as the next lastId fetches the page before it, and
     * getHighestMessageID() + 1 as the first lastId includes the newest message. SQLite reads a
     * negative LIMIT as no limit.
     */
    public ArrayList<Message> getAllMessagesLimit(int lastId, int limit, int room) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_ROOM + " = " + String.valueOf(room) + " AND " + KEY_MID + " < " + lastId + " ORDER BY " + KEY_MID + " DESC LIMIT " + limit + ";";

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }

    /**
     * _id is not put, so autoincrement assigns it and entry.getId() is ignored. The return value
     * is the new message's _id, or -1 when the insert fails.
     */
    public long insertMessage(Message entry) {
        long value;
        openDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USERNAME, entry.getusername());
        initialValues.put(KEY_EMAIL, entry.getemail());
        initialValues.put(KEY_BODY, entry.getbody());
        initialValues.put(KEY_TIMESTAMP, entry.gettimestamp());
        initialValues.put(KEY_ROOM, entry.getRoom());
        initialValues.put(KEY_READ, entry.getRead());
        initialValues.put(KEY_SENT, entry.getSent());
        initialValues.put(KEY_UID, entry.getUId());
        value = mDatabase.insert(MESSAGE_TABLE, null, initialValues);
        closeDatabase();
        return value;
    }

    /**
     * _id is written from entry.getId(), so the row with _id equal to _mid takes the entry's id.
     * Returns true when at least one row changed.
     */
    public boolean updateMessage(int _mid, Message entry) {
        openDatabase();
        ContentValues args = new ContentValues();
        args.put(KEY_MID, entry.getId());
        args.put(KEY_USERNAME, entry.getusername());
        args.put(KEY_EMAIL, entry.getemail());
        args.put(KEY_BODY, entry.getbody());
        args.put(KEY_TIMESTAMP, entry.gettimestamp());
        args.put(KEY_ROOM, entry.getRoom());
        args.put(KEY_READ, entry.getRead());
        args.put(KEY_SENT, entry.getSent());
        args.put(KEY_UID, entry.getUId());

        boolean updated = mDatabase.update(MESSAGE_TABLE, args, KEY_MID + " = " + _mid, null) > 0;
        closeDatabase();
        return updated;
    }

    /**
     * Requests the columns in table order, so positions 0 to 8 line up with the other Message
     * readers. Expects a message with _mid to exist, because the first row is read without
     * checking the row count.
     */
    public Message getSingleMessage(int _mid) {
        Message message;

        openDatabase();
        Cursor cursor = mDatabase.query(true, MESSAGE_TABLE, new String[]{KEY_MID, KEY_USERNAME,
                        KEY_EMAIL, KEY_BODY, KEY_TIMESTAMP, KEY_ROOM, KEY_READ, KEY_SENT, KEY_UID}, KEY_MID + "=?",
                new String[]{String.valueOf(_mid)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            closeDatabase();
            message = new Message();
            message.setId(cursor.getInt(0));
            message.setusername(cursor.getString(1));
            message.setemail(cursor.getString(2));
            message.setbody(cursor.getString(3));
            message.settimestamp(cursor.getString(4));
            message.setRoom(cursor.getInt(5));
            message.setRead(cursor.getInt(6));
            message.setSent(cursor.getInt(7));
            message.setUId(cursor.getString(8));
        } else {
            closeDatabase();
            message = null;
        }

        return message;
    }

    /**
     * Returns the number of rows deleted, 0 or 1 because _id is unique.
     */
    public long deleteMessage(int _mid) {
        long value;
        openDatabase();
        value = mDatabase.delete(MESSAGE_TABLE, KEY_MID + "=" + String.valueOf(_mid), null);
        closeDatabase();
        return value;
    }

    /**
     * MAX yields one row even when the table is empty. The result pairs with getAllMessagesLimit:
     * one more than this value, passed as lastId, starts paging from the newest message.
     */
    public int getHighestMessageID() {
        openDatabase();
        Cursor cur = mDatabase.rawQuery("SELECT MAX(" + KEY_MID + ") FROM " + MESSAGE_TABLE, null);
        int ID = 0;

        if (cur != null) {
            cur.moveToFirst();
            ID = cur.getInt(0);
            cur.close();
            closeDatabase();
        }

        return ID;
    }

    /**
     * The smallest stored _id. Because autoincrement does not reuse ids, it rises as the oldest
     * messages are deleted.
     */
    public int getLowestMessageID() {
        openDatabase();
        Cursor cur = mDatabase.rawQuery("SELECT MIN(" + KEY_MID + ") FROM " + MESSAGE_TABLE, null);
        int ID = 0;

        if (cur != null) {
            cur.moveToFirst();
            ID = cur.getInt(0);
            cur.close();
            closeDatabase();
        }
        return ID;
    }

    /**
     * Substring match on the body column across every room, using the same % wrapping and ASCII
     * case-insensitive LIKE as the room searches.
     */
    public ArrayList<Message> searchMessages(String searchText) {
        ArrayList<Message> messageList = new ArrayList<Message>();
        String selectQuery = "SELECT * FROM " + MESSAGE_TABLE + " WHERE " + KEY_BODY + " LIKE ?";

        openDatabase();
        Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{"%" + searchText + "%"});

        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(0));
                message.setusername(cursor.getString(1));
                message.setemail(cursor.getString(2));
                message.setbody(cursor.getString(3));
                message.settimestamp(cursor.getString(4));
                message.setRoom(cursor.getInt(5));
                message.setRead(cursor.getInt(6));
                message.setSent(cursor.getInt(7));
                message.setUId(cursor.getString(8));
                messageList.add(message);
            } while (cursor.moveToNext());
        }

        closeDatabase();
        return messageList;
    }
}
