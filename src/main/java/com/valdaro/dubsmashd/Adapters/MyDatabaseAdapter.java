/*
 * Stores and queries the app's local SQLite data through one adapter: sounds, a second sound table
 * named soundsMix, categories, clips and their items, recorded videos, starred videos and three
 * report lists. The nested helper creates ten tables when the database file is first created, and
 * adds tables when an older schema version is upgraded. Callers must call open() before anything
 * else, because open() assigns the shared db handle. All methods except dropTable check that
 * handle and return -1, false, 0 or empty results while it is null. The data methods lock on db so
 * that threads sharing one adapter run their statements one at a time, and open and close keep a
 * counter so that only the last close shuts the helper.
 */
package com.valdaro.dubsmashd.Adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.Objects.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance owns one helper and one db handle. Threads coordinate through the db lock and the
 * open counter only when they share this instance; separate adapters each keep their own counter.
 */
public class MyDatabaseAdapter {
	
	/**
	 * Kept only so the constructor can hand it to the helper, which uses it to locate the database
	 * file.
	 */
	final Context context;
    
    /**
     * Creates the schema on first use and runs onUpgrade when the stored version is older; its
     * getWritableDatabase result becomes db.
     */
    DataBaseHelper DBHelper;
    /**
     * Stays null until the first open(). Every data method except dropTable checks it before use
     * and also synchronizes on it, so it doubles as the lock object.
     */
    SQLiteDatabase db;
    /**
     * Counts open() calls that have not yet been matched by close(). Only the transitions 0→1 and
     * 1→0 touch the helper.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    
    /**
     * Building the helper does not open or create the database file; that happens in the first
     * open().
     */
    public MyDatabaseAdapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DataBaseHelper(context);
       
    }

    /**
     * Returns this so that a caller can chain open() straight into a query. A caller that calls
     * open() must call close() exactly once for each open() call.
     */
    public synchronized MyDatabaseAdapter open() throws SQLException
    {
    	synchronized (mOpenCounter) {
    		// Only the first of several overlapping opens fetches the handle. For example, open,
    		// open, close leaves the counter at 1, so the helper stays open; the second close
    		// brings it to 0 and closes it.
    		if(mOpenCounter.incrementAndGet() == 1) {
        db = DBHelper.getWritableDatabase();
    	}
    	}
        return this;
    }
    
    /**
     * SQL placeholders cannot stand for table names, so the name is pasted into the statement
     * text. IF EXISTS turns a missing table into a no-op. The method uses db directly, so open()
     * must already have been called.
     */
    public void dropTable(String table){
    	db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Pairs with open(). The helper is closed only when the counter drops back to zero, so one
     * caller's close cannot cut off a database another caller still has open.
     */
    public synchronized void close()
    {
    	synchronized (mOpenCounter) {
    		// The counter reaches 0 only on the close matching the last outstanding open. The db
    		// field keeps its old reference after this point.
    		if(mOpenCounter.decrementAndGet() == 0) {
        DBHelper.close();
    	}
    	}
    }
    ////// SoundInfo Provider part
    
    public long insertSound(SoundInfo minfo){
    	// Copies the sound's six fields into one row of the sounds table. sName is declared UNIQUE
    	// ON CONFLICT REPLACE, so inserting a name that already exists removes the old row and
    	// stores this one instead of failing. Returns the row id from SQLiteDatabase.insert. It
    	// returns -1 when minfo or db is null, when insert reports an error, or when an exception
    	// is thrown.
    	if(minfo==null || db==null)
    		return -1;    
    	synchronized (db){
    		// The transaction commits only if setTransactionSuccessful is reached. If building the
    		// values or the insert throws, endTransaction in the finally block rolls the
    		// transaction back and the catch returns -1.
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_ROWID, minfo.getId());
    			initialValues.put(KEY_NAME, minfo.getName());
    			initialValues.put(KEY_CATEGORY, minfo.getCategory());
    			initialValues.put(KEY_URI, minfo.getUri());
    			initialValues.put(KEY_LIKE_COUNT, minfo.getLikes());
    			initialValues.put(KEY_STAR, minfo.getStar());
    			long mresut = db.insert(TABLE_SOUNDS, null, initialValues);

    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}

    }
    
    public long insertClipItem(SoundInfo minfo){
    	// Writes a SoundInfo into clipsItems. Its category field carries the owning clip's name
    	// into the clipName column, and getSoundText fills itemText. itemId is the unique column
    	// in this table, so a second insert with the same id replaces the earlier row even if the
    	// name differs.
    	if(minfo==null || db==null)
    		return -1;    
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_CLIPSITEMS_ID, minfo.getId());
    			initialValues.put(KEY_CLIPSITEMS_NAME, minfo.getName());
    			initialValues.put(KEY_CLIPSITEMS_TEXT, minfo.getSoundText());
    			initialValues.put(KEY_CLIPSITEMS_LIKES, minfo.getLikes());
    			// clipName links the item to a clips row by name. getClipsItems, getClipsItem,
    			// getClipsItemsID and clipSeen all filter on it.
    			initialValues.put(KEY_CLIPSITEMS_CLIPNAME, minfo.getCategory());
    			initialValues.put(KEY_CLIPSITEMS_URI, minfo.getUri());
    			initialValues.put(KEY_CLIPSITEMS_Star, minfo.getStar());
    			long mresut = db.insert(TABLE_CLIPS_ITEMS, null, initialValues);

    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}

    }
    
    /**
     * Same field layout as insertSound, but it writes to soundsMix. Uniqueness is enforced per
     * table, so one name can have a row in both sounds and soundsMix at once, and a duplicate name
     * replaces only within soundsMix.
     */
    public long insertSoundMix(SoundInfo minfo){
    	if(minfo==null || db==null)
    		return -1;    
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_ROWID, minfo.getId());
    			initialValues.put(KEY_NAME, minfo.getName());
    			initialValues.put(KEY_CATEGORY, minfo.getCategory());
    			initialValues.put(KEY_URI, minfo.getUri());
    			initialValues.put(KEY_LIKE_COUNT, minfo.getLikes());
    			initialValues.put(KEY_STAR, minfo.getStar());
    			long mresut = db.insert(TABLE_SOUNDS_MIX, null, initialValues);

    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}
    }
    
    /**
     * Deletes rows of sounds whose sName equals name. The name is bound as a parameter, so quotes
     * in it need no escaping. Because sName is unique, at most one row matches. Returns true when
     * a row was removed, and false when nothing matched or db is null.
     */
    public boolean removeSound(String name){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={name};
    			if (db.delete(TABLE_SOUNDS, KEY_NAME+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * itemName carries no unique constraint, so this may remove several rows. For example, two
     * items both named Intro in different clips are both deleted. The result still only says
     * whether anything went.
     */
    public boolean removeClipItem(String name){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={name};
    			if (db.delete(TABLE_CLIPS_ITEMS, KEY_CLIPSITEMS_NAME+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Works like removeSound but only on soundsMix. A row with the same name in sounds is left in
     * place.
     */
    public boolean removeSoundMix(String name){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={name};
    			if (db.delete(TABLE_SOUNDS_MIX, KEY_NAME+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Removes every soundsMix row in category cat. If twelve rows share the category, all twelve
     * go and the method returns true; the count itself is not reported.
     */
    public boolean removeSoundMixByCat(String cat){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={cat};
    			if (db.delete(TABLE_SOUNDS_MIX, KEY_CATEGORY+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * sUri is not unique, so every sounds row pointing at the same URI is deleted in one
     * statement.
     */
    public boolean removeSoundWithUri(String mUri){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={mUri};
    			if (db.delete(TABLE_SOUNDS, KEY_URI+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Deletes every clip item whose itemUri equals mUri, across all clips.
     */
    public boolean removeClipItemsWithUri(String mUri){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={mUri};
    			if (db.delete(TABLE_CLIPS_ITEMS, KEY_CLIPSITEMS_URI+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * URI-based removal limited to soundsMix; matching rows in sounds are untouched.
     */
    public boolean removeSoundWithUriMix(String mUri){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={mUri};
    			if (db.delete(TABLE_SOUNDS_MIX, KEY_URI+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    public boolean updateSound(SoundInfo minfo , boolean urlFlag){
    	// Rewrites the row whose sName equals minfo's name with its id, name, category and like
    	// count. star is not among the written values, so a starred sound keeps its star. When
    	// urlFlag is false, sUri is left out and keeps its stored value. No row is created when
    	// none matches; the method returns false instead.
    	if(minfo==null || db==null)
    		return false;      
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_ROWID, minfo.getId());
    			initialValues.put(KEY_NAME, minfo.getName());
    			initialValues.put(KEY_CATEGORY, minfo.getCategory());
    			if(urlFlag)
    				initialValues.put(KEY_URI, minfo.getUri());
    			initialValues.put(KEY_LIKE_COUNT, minfo.getLikes());
    			
    			// updating row
    			String[] con = { minfo.getName() };
    			// The name is both the match key and one of the written values, so it stays the
    			// same. Renaming a sound therefore cannot go through this method.
    			if ( db.update(TABLE_SOUNDS, initialValues,  KEY_NAME + "=?", con) > 0 ){
    				db.setTransactionSuccessful();
    				return true;
    			}else{
    				// The transaction is committed even when no row matched, because a transaction
    				// ended without being marked successful is rolled back. The false return is
    				// what tells the caller about the miss.
    				db.setTransactionSuccessful();
    				return false;
    			}
    		}catch(Exception e){
    			// Any exception lands here with the transaction still unmarked, so the finally
    			// block rolls back whatever was done.
    			return false;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}
    }
    
    /**
     * Matches the clipsItems row by itemId, so the name, text, likes and owning clip name of that
     * item can all change in one call. itemStar is not written, so the item's star survives.
     */
    public boolean updateClipItems(SoundInfo minfo , boolean urlFlag){
    	if(minfo==null || db==null)
    		return false;      
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_CLIPSITEMS_ID, minfo.getId());
    			initialValues.put(KEY_CLIPSITEMS_NAME, minfo.getName());
    			initialValues.put(KEY_CLIPSITEMS_TEXT, minfo.getSoundText());
    			initialValues.put(KEY_CLIPSITEMS_LIKES, minfo.getLikes());
    			initialValues.put(KEY_CLIPSITEMS_CLIPNAME, minfo.getCategory());
    			if(urlFlag)
    				initialValues.put(KEY_CLIPSITEMS_URI, minfo.getUri());
    			
    			// updating row
    			String[] con = { minfo.getId()};
    			if ( db.update(TABLE_CLIPS_ITEMS, initialValues,  KEY_CLIPSITEMS_ID + "=?", con) > 0 ){
    				db.setTransactionSuccessful();
    				return true;
    			}else{
    				db.setTransactionSuccessful();
    				return false;
    			}
    		}catch(Exception e){
    			return false;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}
    }
    
    
    /**
     * Same behaviour as updateSound, applied to soundsMix and matched by name within that table
     * only.
     */
    public boolean updateSoundMix(SoundInfo minfo , boolean urlFlag){
    	if(minfo==null || db==null)
    		return false;      
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_ROWID, minfo.getId());
    			initialValues.put(KEY_NAME, minfo.getName());
    			initialValues.put(KEY_CATEGORY, minfo.getCategory());
    			if(urlFlag)
    				initialValues.put(KEY_URI, minfo.getUri());
    			initialValues.put(KEY_LIKE_COUNT, minfo.getLikes());
    			
    			// updating row
    			String[] con = { minfo.getName() };
    			if ( db.update(TABLE_SOUNDS_MIX, initialValues,  KEY_NAME + "=?", con) > 0 ){
    				db.setTransactionSuccessful();
    				return true;
    			}else{
    				db.setTransactionSuccessful();
    				return false;
    			}
    		}catch(Exception e){
    			return false;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}
    }
    
    /**
     * Sets only sUri on the sounds row named name, as a single statement outside any explicit
     * transaction. A null uri is stored as SQL NULL. Returns false when name or db is null or when
     * no row has that name.
     */
    public boolean updateSoundUri( String name , String uri){
    	boolean result=false;
    	if(name == null || db==null)
    		return result; 
    	synchronized (db){
    		ContentValues initialValues = new ContentValues(); 
    		initialValues.put(KEY_URI, uri);	
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_SOUNDS, initialValues,  KEY_NAME + "=?", con) > 0 )
    			result=true;
			
    	}
    	return result;
    }
    
    /**
     * Matches by itemName rather than itemId, so every item with that name in any clip gets the
     * new URI. With justUri true, only itemUri is written. With justUri false and like "42", both
     * itemUri and itemLikes become those values.
     */
    public boolean updateClipsItemUriLikes( String name , String uri ,String like ,boolean justUri){
    	boolean result=false;
    	if(name == null || db==null)
    		return result; 
    	synchronized (db){
    		ContentValues initialValues = new ContentValues(); 
    		initialValues.put(KEY_CLIPSITEMS_URI, uri);	
    		if(!justUri)
    			initialValues.put(KEY_CLIPSITEMS_LIKES, like);
    		
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_CLIPS_ITEMS, initialValues,  KEY_CLIPSITEMS_NAME + "=?", con) > 0 )
    			result=true;
			
    	}
    	return result;
    }
    
    /**
     * Rewrites sUri and the _id text of the sound named name. In sounds, _id is an ordinary text
     * column and not a key, so changing it does not move or duplicate the row.
     */
    public boolean updateSoundUriId( String name , String uri , String id){
    	boolean result=false;
    	if(name == null || db==null)
    		return result; 
    	synchronized (db){
    		ContentValues initialValues = new ContentValues(); 
    		initialValues.put(KEY_URI, uri);
    		initialValues.put(KEY_ROWID, id);
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_SOUNDS, initialValues,  KEY_NAME + "=?", con) > 0 )
    			result=true;
			
    	}
    	return result;
    }
    
    /**
     * URI-only update for soundsMix, keyed by name; the sounds table is not touched.
     */
    public boolean updateSoundUriMix( String name , String uri ){
    	boolean result=false;
    	if(name == null || db==null)
    		return result; 
    	synchronized (db){
    		ContentValues initialValues = new ContentValues(); 
    		initialValues.put(KEY_URI, uri);	
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_SOUNDS_MIX, initialValues,  KEY_NAME + "=?", con) > 0 )
    			result=true;
			
    	}
    	return result;
    }
    
    /**
     * Writes the star flag and like count together. The favourite queries match star against the
     * exact text "true", so a sound appears in getSoundsMyFavorite, getSoundIDMyFavorite and
     * getCountMyFavorite only when this stores that string.
     */
    public boolean updateSoundStar(String name, String star , String likeCount ){   
    	boolean result=false;
    	if(name == null || db==null)
    		return result;       
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();            
    		initialValues.put(KEY_STAR, star);
    		initialValues.put(KEY_LIKE_COUNT, likeCount);
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_SOUNDS, initialValues,  KEY_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    /**
     * Keyed by itemName, so every clip item sharing the name gets the same star and like values.
     */
    public boolean updateClipsItemsStar(String name, String star , String likeCount ){   
    	boolean result=false;
    	if(name == null || db==null)
    		return result;       
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();            
    		initialValues.put(KEY_CLIPSITEMS_Star, star);
    		initialValues.put(KEY_CLIPSITEMS_LIKES, likeCount);
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_CLIPS_ITEMS, initialValues,  KEY_CLIPSITEMS_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    
    /**
     * Updates star and like count in soundsMix. The favourite queries read only the sounds table,
     * so values written here do not change their results.
     */
    public boolean updateSoundStarMix(String name, String star , String likeCount ){   
    	boolean result=false;
    	if(name == null || db==null)
    		return result;       
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();            
    		initialValues.put(KEY_STAR, star);
    		initialValues.put(KEY_LIKE_COUNT, likeCount);
    		// updating row
    		String[] con = { name };
    		if ( db.update(TABLE_SOUNDS_MIX, initialValues,  KEY_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    //////////- CategoryInfo provider
    
    public long insertCategory( CategoryInfo minfo){
    	// Inserts one category row with a single insert call and no explicit transaction. cName is
    	// unique with replace on conflict, so re-inserting a known name overwrites its id, number,
    	// URI and colour. Returns the row id, or -1 on null input, a closed handle or an insert
    	// error.
    	if(minfo==null || db==null)
    		return -1;        
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_CATEGORY_ID, minfo.getId());
    		initialValues.put(KEY_CATEGORY_NAME, minfo.getName());
    		initialValues.put(KEY_CATEGORY_NUMBER, minfo.getNumber());
    		initialValues.put(KEY_CATEGORY_URI, minfo.getUri());
    		initialValues.put(KEY_CATEGORY_COLOR, minfo.getColor());

    		return db.insert(TABLE_CATEGORY, null, initialValues);

    	}
    }
    
    /**
     * Reuses CategoryInfo for a clip. Its uri becomes clipPic, and its number and colour are not
     * stored. clipName is unique with replace, so a known clip name is overwritten.
     */
    public long insertClips( CategoryInfo minfo){
    	if(minfo==null || db==null)
    		return -1;        
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_CLIPS_ID, minfo.getId());
    		initialValues.put(KEY_CLIPS_NAME, minfo.getName());
    		initialValues.put(KEY_CLIPS_PIC, minfo.getUri());
    		return db.insert(TABLE_CLIPS, null, initialValues);

    	}
    }
    
    /**
     * Deletes only the category row with this name. Sounds whose sCategory holds the same text
     * stay in the sounds table.
     */
    public boolean removeCategory(String name){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={name};
    			if (db.delete(TABLE_CATEGORY, KEY_CATEGORY_NAME+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Deletes only the clips row. clipsItems rows that name this clip remain and are still
     * returned by getClipsItem for that name.
     */
    public boolean removeClips(String name){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={name};
    			if (db.delete(TABLE_CLIPS, KEY_CLIPS_NAME+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Matches the category by name and rewrites id, number and colour. cUri is rewritten only when
     * urlFlag is true, so false keeps the stored URI. Returns true when a row matched.
     */
    public boolean updateCategory(CategoryInfo minfo , boolean urlFlag){
    	boolean result=false;
    	if(minfo==null || db==null)
    		return result;      
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_CATEGORY_ID, minfo.getId());
    		initialValues.put(KEY_CATEGORY_NAME, minfo.getName());
    		initialValues.put(KEY_CATEGORY_NUMBER, minfo.getNumber());
    		if(urlFlag)
    			initialValues.put(KEY_CATEGORY_URI, minfo.getUri());
    		initialValues.put(KEY_CATEGORY_COLOR, minfo.getColor());

    		// updating row
    		String[] con = { minfo.getName() };
    		if ( db.update(TABLE_CATEGORY, initialValues,  KEY_CATEGORY_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    /**
     * Updates a clip found by name. With urlFlag false, the stored clipPic is kept and only the id
     * is effectively refreshed.
     */
    public boolean updateClips(CategoryInfo minfo , boolean urlFlag){
    	boolean result=false;
    	if(minfo==null || db==null)
    		return result;      
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_CLIPS_ID, minfo.getId());
    		initialValues.put(KEY_CLIPS_NAME, minfo.getName());
    		if(urlFlag)
    			initialValues.put(KEY_CLIPS_PIC, minfo.getUri());


    		// updating row
    		String[] con = { minfo.getName() };
    		if ( db.update(TABLE_CLIPS, initialValues,  KEY_CLIPS_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    /**
     * Only minfo's name is read, to find the row; the URI comes from the uri argument, which may
     * differ from minfo.getUri().
     */
    public boolean updateCategoryURI(CategoryInfo minfo , String uri ){
    	boolean result=false;
    	if(minfo==null || db==null)
    		return result;      
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_CATEGORY_URI, uri);
    		// updating row
    		String[] con = { minfo.getName() };
    		if ( db.update(TABLE_CATEGORY, initialValues,  KEY_CATEGORY_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    /**
     * Sets clipPic for the clip named by minfo, taking the new value from uri and ignoring minfo's
     * own URI.
     */
    public boolean updateClipPic(CategoryInfo minfo , String uri ){
    	boolean result=false;
    	if(minfo==null || db==null)
    		return result;      
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_CLIPS_PIC, uri);
    		// updating row
    		String[] con = { minfo.getName() };
    		if ( db.update(TABLE_CLIPS, initialValues,  KEY_CLIPS_NAME + "=?", con) > 0 )
    			result=true;

    	}
    	return result;
    }
    
    /**
     * Inserts the categories in list order under one lock, each as its own statement with no
     * surrounding transaction. SQLiteDatabase.insert reports errors by returning -1, which is
     * ignored here, so the loop moves on. Because cName replaces on conflict, a list containing
     * the same name twice ends with the later entry's values.
     */
    public void insertCategories(ArrayList<CategoryInfo> minfos){
    	if(minfos==null || db==null)
    		return ;      
    	synchronized (db){ 
    		for(int i=0; i<minfos.size(); i++){
    			CategoryInfo minfo=minfos.get(i);
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_CATEGORY_ID, minfo.getId());
    			initialValues.put(KEY_CATEGORY_NAME, minfo.getName());
    			initialValues.put(KEY_CATEGORY_NUMBER, minfo.getNumber());
    			initialValues.put(KEY_CATEGORY_URI, minfo.getUri());
    			initialValues.put(KEY_CATEGORY_COLOR, minfo.getColor());
    			db.insert(TABLE_CATEGORY, null, initialValues);
    		}
    	}
    }
    
    //////////- VideoInfo provider
    public long insertVideo( VideoInfo minfo){
    	// Stores the sound name, video URI, thumbnail URI, date-time text and sound id. _id is
    	// filled by SQLite's autoincrement, so any id held in the VideoInfo is not written. sid is
    	// declared not null, so a row without it is rejected and the method returns -1.
    	if(minfo==null || db==null)
    		return -1;        
    	synchronized (db){
    		ContentValues initialValues = new ContentValues();        
    		initialValues.put(KEY_SOUNDNAME, minfo.getSoundName());
    		initialValues.put(KEY_VIDEOURI, minfo.getVideoUri());
    		initialValues.put(KEY_THUMBNAILURI, minfo.getThumbnailUri());
    		initialValues.put(KEY_DATETIME, minfo.getDateTime());
    		initialValues.put(KEY_SOUNDID, minfo.getSoundId());

    		return db.insert(TABLE_VIDEOS, null, initialValues);

    	}
    }
    
    
    /**
     * Matches on the mdatetime text, not on _id, so every video stored with exactly the same
     * date-time string is removed.
     */
    public boolean removeVideo(VideoInfo inf){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={inf.getDateTime()};
    			if (db.delete(TABLE_VIDEOS, KEY_DATETIME+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Returns up to limitCount sounds of category cat, sorted by name in ascending order. Both
     * values are bound as strings; for example, a limit of 20 is passed as the text "20". A
     * category with no rows yields an empty list rather than null.
     */
    public ArrayList<SoundInfo> getSounds(int limitCount , String cat){
    	if(db == null)
    		return new ArrayList<SoundInfo>();      
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={cat , String.valueOf(limitCount)};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + 
			" WHERE " + KEY_CATEGORY + "=? " +
			" ORDER BY " + KEY_NAME + " ASC " +
			" LIMIT ?";

    		// moveToFirst returns false on an empty result, which skips the do-while below. The
    		// loop therefore never reads a row that is not there.
    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				// These positions depend on SELECT * returning columns in the order of
    				// DATABASE_CREATE_SOUNDS: _id, sName, sCategory, sUri, likeCount, star at 0 to
    				// 5.
    				minfo.setId(cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(SOUNDS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(SOUNDS_COLUMN_CATEGORY_INDEX));
    				minfo.setUri(cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(SOUNDS_COLUMN_LIKE_COUNT_INDEX));
    				minfo.setStar(cursor.getString(SOUNDS_COLUMN_STAR_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		// The list already holds its own strings, so the cursor is closed before the result
    		// leaves the lock.
    		cursor.close();
    		return infoList;
    	}
    }
    
    /**
     * Returns up to limitCount items of the named clip, sorted by itemName. Each SoundInfo also
     * gets itemText and itemStar.
     */
    public ArrayList<SoundInfo> getClipsItems(int limitCount , String clipName){
    	if(db == null)
    		return new ArrayList<SoundInfo>();      
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={clipName , String.valueOf(limitCount)};
    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS_ITEMS + 
			" WHERE " + KEY_CLIPSITEMS_CLIPNAME + "=? " +
			" ORDER BY " + KEY_CLIPSITEMS_NAME + " ASC " +
			" LIMIT ?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(CLIPSITEMS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(CLIPSITEMS_COLUMN_NAME_INDEX));
    				// The clip name goes back into the category field, mirroring insertClipItem,
    				// so an item read here can be passed straight back to updateClipItems.
    				minfo.setCategory(cursor.getString(CLIPSITEMS_COLUMN_CLIPNAME_INDEX));
    				minfo.setUri(cursor.getString(CLIPSITEMS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(CLIPSITEMS_COLUMN_LIKES_INDEX));
    				minfo.setSoundText(cursor.getString(CLIPSITEMS_COLUMN_TEXT_INDEX));
    				minfo.setStar(cursor.getString(CLIPSITEMS_COLUMN_Star_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    /**
     * Same query as the limited getSounds, but against soundsMix; the shared column layout lets
     * the SOUNDS indices serve both tables.
     */
    public ArrayList<SoundInfo> getSoundsMix(int limitCount , String cat){
    	if(db == null)
    		return new ArrayList<SoundInfo>();      
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={cat , String.valueOf(limitCount)};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS_MIX + 
			" WHERE " + KEY_CATEGORY + "=? " +
			" ORDER BY " + KEY_NAME + " ASC " +
			" LIMIT ?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(SOUNDS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(SOUNDS_COLUMN_CATEGORY_INDEX));
    				minfo.setUri(cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(SOUNDS_COLUMN_LIKE_COUNT_INDEX));
    				minfo.setStar(cursor.getString(SOUNDS_COLUMN_STAR_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    /**
     * Returns up to limitCount sounds whose star text is exactly "true", in name order. Values
     * such as "True" or "1" do not match, so they are not treated as favourites.
     */
    public ArrayList<SoundInfo> getSoundsMyFavorite(int limitCount){
    	if(db == null)
    		return new ArrayList<SoundInfo>();      
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={ "true", String.valueOf(limitCount) };
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + 
			" WHERE " + KEY_STAR + "=? " +
			" ORDER BY " + KEY_NAME + " ASC "+ 
			" LIMIT ?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(SOUNDS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(SOUNDS_COLUMN_CATEGORY_INDEX));
    				minfo.setUri(cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(SOUNDS_COLUMN_LIKE_COUNT_INDEX));
    				minfo.setStar(cursor.getString(SOUNDS_COLUMN_STAR_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    
    
    /**
     * The search text is wrapped as "%text%" for a substring LIKE. For example, "dog" becomes
     * "%dog%" and matches "Hotdog Song". Percent or underscore characters typed by the user keep
     * their wildcard meaning, and a null searchString becomes the pattern "%null%" through string
     * concatenation.
     */
    public ArrayList<SoundInfo> getSoundsSearch(int limitCount , String searchString){
    	if(db == null)
    		return new ArrayList<SoundInfo>();      
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={"%" + searchString + "%" , String.valueOf(limitCount)};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + 
			" WHERE " + KEY_NAME + " like ? " +
			" ORDER BY " + KEY_NAME + " ASC "+
			" LIMIT ?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(SOUNDS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(SOUNDS_COLUMN_CATEGORY_INDEX));
    				minfo.setUri(cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(SOUNDS_COLUMN_LIKE_COUNT_INDEX));
    				minfo.setStar(cursor.getString(SOUNDS_COLUMN_STAR_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    
    
    /**
     * Returns every sound of the category, with no ORDER BY and no limit.
     */
    public ArrayList<SoundInfo> getSounds(String cat){
    	if(db == null)
    		return new ArrayList<SoundInfo>();        
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={cat};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + " WHERE " + KEY_CATEGORY + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(SOUNDS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(SOUNDS_COLUMN_CATEGORY_INDEX));
    				minfo.setUri(cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(SOUNDS_COLUMN_LIKE_COUNT_INDEX));
    				minfo.setStar(cursor.getString(SOUNDS_COLUMN_STAR_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    /**
     * Returns every item of one clip, unsorted, using the same field mapping as getClipsItems.
     */
    public ArrayList<SoundInfo> getClipsItem(String clipName){
    	if(db == null)
    		return new ArrayList<SoundInfo>();        
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={clipName};
    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS_ITEMS + " WHERE " + KEY_CLIPSITEMS_CLIPNAME + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(CLIPSITEMS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(CLIPSITEMS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(CLIPSITEMS_COLUMN_CLIPNAME_INDEX));
    				minfo.setUri(cursor.getString(CLIPSITEMS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(CLIPSITEMS_COLUMN_LIKES_INDEX));
    				minfo.setSoundText(cursor.getString(CLIPSITEMS_COLUMN_TEXT_INDEX));
    				minfo.setStar(cursor.getString(CLIPSITEMS_COLUMN_Star_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    
    
    /**
     * Unlimited and unsorted counterpart of getSoundsMix(int, String).
     */
    public ArrayList<SoundInfo> getSoundsMix(String cat){
    	if(db == null)
    		return new ArrayList<SoundInfo>();        
    	synchronized (db){
    		ArrayList<SoundInfo> infoList = new ArrayList<SoundInfo>();
    		SoundInfo minfo;
    		String[] cond={cat};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS_MIX + " WHERE " + KEY_CATEGORY + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new SoundInfo();
    				minfo.setId(cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(SOUNDS_COLUMN_NAME_INDEX));
    				minfo.setCategory(cursor.getString(SOUNDS_COLUMN_CATEGORY_INDEX));
    				minfo.setUri(cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    				minfo.setLikes(cursor.getString(SOUNDS_COLUMN_LIKE_COUNT_INDEX));
    				minfo.setStar(cursor.getString(SOUNDS_COLUMN_STAR_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    /**
     * Returns every category row. The column values are copied as text, including cNumber, which
     * the setter receives as a string.
     */
    public ArrayList<CategoryInfo> getCategories(){
    	if(db == null)
    		return new ArrayList<CategoryInfo>();      
    	synchronized (db){
    		ArrayList<CategoryInfo> infoList = new ArrayList<CategoryInfo>();
    		CategoryInfo minfo;

    		String selectQuery = "SELECT * FROM " + TABLE_CATEGORY;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new CategoryInfo();
    				minfo.setId(cursor.getString(CATEGORY_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(CATEGORY_COLUMN_NAME_INDEX));
    				minfo.setNumber(cursor.getString(CATEGORY_COLUMN_NUMBER_INDEX));
    				minfo.setUri(cursor.getString(CATEGORY_COLUMN_URI_INDEX));
    				minfo.setColor(cursor.getString(CATEGORY_COLUMN_COLOR_INDEX));
    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    
    /**
     * clipPic is read back into the uri field, matching how insertClips and updateClips write it.
     */
    public ArrayList<CategoryInfo> getClips(){
    	if(db == null)
    		return new ArrayList<CategoryInfo>();      
    	synchronized (db){
    		ArrayList<CategoryInfo> infoList = new ArrayList<CategoryInfo>();
    		CategoryInfo minfo;

    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new CategoryInfo();
    				minfo.setId(cursor.getString(CLIPS_COLUMN_ID_INDEX));
    				minfo.setName(cursor.getString(CLIPS_COLUMN_NAME_INDEX));
    				minfo.setUri(cursor.getString(CLIPS_COLUMN_PIC_INDEX));
    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    
    /**
     * Returns at most count videos. There is no ORDER BY, so the query does not fix which rows
     * fill the limit.
     */
    public ArrayList<VideoInfo> getVideos(int count){
    	if(db == null)
    		return new ArrayList<VideoInfo>();     
    	synchronized (db){
    		ArrayList<VideoInfo> infoList = new ArrayList<VideoInfo>();
    		VideoInfo minfo;
    		String[] cond={String.valueOf(count)};
    		String selectQuery = "SELECT * FROM " + TABLE_VIDEOS +
    		" LIMIT ?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new VideoInfo();
    				// Position 0 is the autoincrement _id, which has no named index constant and
    				// is read as an int.
    				minfo.setId(cursor.getInt(0));
    				minfo.setSoundName(cursor.getString(VIDEOS_COLUMN_SOUNDNAME_INDEX));
    				minfo.setVideoUri(cursor.getString(VIDEOS_COLUMN_VIDEOURI_INDEX));
    				minfo.setThumbnailUri(cursor.getString(VIDEOS_COLUMN_THUMBNAILURI_INDEX));
    				minfo.setDateTime(cursor.getString(VIDEOS_COLUMN_DATETIME_INDEX));
    				// sid is read with getInt, in line with its integer column type.
    				minfo.setSoundId(cursor.getInt(VIDEOS_COLUMN_SOUNDID_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}

    }
    
    
    /**
     * Returns every stored video, mapped the same way as the limited version.
     */
    public ArrayList<VideoInfo> getVideos(){
    	if(db == null)
    		return new ArrayList<VideoInfo>();        
    	synchronized (db){
    		ArrayList<VideoInfo> infoList = new ArrayList<VideoInfo>();
    		VideoInfo minfo;
    		String selectQuery = "SELECT * FROM " + TABLE_VIDEOS;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				minfo = new VideoInfo();
    				minfo.setId(cursor.getInt(0));
    				minfo.setSoundName(cursor.getString(VIDEOS_COLUMN_SOUNDNAME_INDEX));
    				minfo.setVideoUri(cursor.getString(VIDEOS_COLUMN_VIDEOURI_INDEX));
    				minfo.setThumbnailUri(cursor.getString(VIDEOS_COLUMN_THUMBNAILURI_INDEX));
    				minfo.setDateTime(cursor.getString(VIDEOS_COLUMN_DATETIME_INDEX));
    				minfo.setSoundId(cursor.getInt(VIDEOS_COLUMN_SOUNDID_INDEX));

    				infoList.add(minfo);

    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return infoList;
    	}
    }
    
    /////// Helper functions
    
    public ArrayList<HashMap<String , String>> getCategoriesID(){
    	// Returns three maps, all keyed by category name. Index 0 maps name to cNumber, 1 maps
    	// name to _id, and 2 maps name to cUri. For example, a row with _id 7, name Funny, number
    	// 12 and URI u gives {Funny=12}, {Funny=7} and {Funny=u}.
    	ArrayList<HashMap<String , String>> result;
    	// With no open handle, the list still holds three empty maps, so callers can call get(0)
    	// to get(2) without a size check.
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
			HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String selectQuery = "SELECT * FROM " + TABLE_CATEGORY;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				// Rows with a null cName are skipped, so every key is a real name. Because
    				// cName is unique, no key overwrites another.
    				if (cursor.getString(CATEGORY_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(CATEGORY_COLUMN_NAME_INDEX), cursor.getString(CATEGORY_COLUMN_NUMBER_INDEX));
    					nInfo.put(cursor.getString(CATEGORY_COLUMN_NAME_INDEX), cursor.getString(CATEGORY_COLUMN_ID_INDEX));
    					oInfo.put(cursor.getString(CATEGORY_COLUMN_NAME_INDEX), cursor.getString(CATEGORY_COLUMN_URI_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    
    /**
     * Returns two maps keyed by clip name: index 0 maps to clipId and index 1 to clipPic. With no
     * handle, the list still holds two empty maps.
     */
    public ArrayList<HashMap<String , String>> getClipsID(){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>(); 
    		HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
			HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(CLIPS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(CLIPS_COLUMN_NAME_INDEX), cursor.getString(CLIPS_COLUMN_ID_INDEX));
    					oInfo.put(cursor.getString(CLIPS_COLUMN_NAME_INDEX), cursor.getString(CLIPS_COLUMN_PIC_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    /**
     * For one category of sounds, the three maps give name to _id, name to sUri and name to star.
     * sName is unique, so each name appears once.
     */
    public ArrayList<HashMap<String , String>> getSoundID(String cat){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String[] cond={cat};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + " WHERE " + KEY_CATEGORY + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(SOUNDS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_STAR_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    
    /**
     * Keyed by itemName, which is not unique. If two items of the same clip share a name, the
     * later row's id, URI and star overwrite the earlier one's in each map.
     */
    public ArrayList<HashMap<String , String>> getClipsItemsID(String clipName){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String[] cond={clipName};
    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS_ITEMS + " WHERE " + KEY_CLIPSITEMS_CLIPNAME + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(CLIPSITEMS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(CLIPSITEMS_COLUMN_NAME_INDEX), cursor.getString(CLIPSITEMS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(CLIPSITEMS_COLUMN_NAME_INDEX), cursor.getString(CLIPSITEMS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(CLIPSITEMS_COLUMN_NAME_INDEX), cursor.getString(CLIPSITEMS_COLUMN_Star_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    
    /**
     * Name-keyed id, URI and star maps for one category of soundsMix, in the same three-map shape
     * as getSoundID(String).
     */
    public ArrayList<HashMap<String , String>> getSoundIDMix(String cat){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String[] cond={cat};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS_MIX + " WHERE " + KEY_CATEGORY + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(SOUNDS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_STAR_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    /**
     * Builds the same three maps over the whole sounds table, across all categories.
     */
    public ArrayList<HashMap<String , String>> getSoundID(){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(SOUNDS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_STAR_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    /**
     * Builds the same three maps over the whole soundsMix table.
     */
    public ArrayList<HashMap<String , String>> getSoundIDMix(){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS_MIX;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(SOUNDS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_STAR_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    /**
     * Builds the three maps for sounds whose star text is exactly "true", the same condition as
     * getSoundsMyFavorite but with no limit.
     */
    public ArrayList<HashMap<String , String>> getSoundIDMyFavorite(){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String[] cond={"true"};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + " WHERE " + KEY_STAR + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    
    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(SOUNDS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_STAR_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    /**
     * Uses the same "%text%" LIKE pattern as getSoundsSearch but without order or limit, so the
     * maps cover every match.
     */
    public ArrayList<HashMap<String , String>> getSoundIDSearch(String searchString){
    	ArrayList<HashMap<String , String>> result;
    	if(db == null){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
			result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    		    
    	synchronized (db){
    		result=new ArrayList<HashMap<String , String>>();
    		HashMap<String, String> mInfo = new HashMap<String, String>();
			HashMap<String, String> nInfo = new HashMap<String, String>();
			HashMap<String, String> oInfo = new HashMap<String, String>(); 
    		String[] cond={"%" + searchString + "%"};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + 
			" WHERE " + KEY_NAME + " like ? ";

    		Cursor cursor = db.rawQuery(selectQuery, cond);

    		if (cursor.moveToFirst()) {
    			do {
    				if (cursor.getString(SOUNDS_COLUMN_NAME_INDEX) != null) {
    					mInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_ID_INDEX));
    					nInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_URI_INDEX));
    					oInfo.put(cursor.getString(SOUNDS_COLUMN_NAME_INDEX), cursor.getString(SOUNDS_COLUMN_STAR_INDEX));
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		result.add(mInfo);
			result.add(nInfo);
			result.add(oInfo);
    		return result;
    	}
    }
    
    
    /**
     * True when the sounds table holds at least one row in category cat. The rows are fetched and
     * counted with getCount instead of being counted in SQL.
     */
    public boolean categorySeen( String cat){
    	boolean result=false;
    	if(db == null)
    		return result;      
    	synchronized (db){
    		String[] cond={cat};
    		String selectQuery = "SELECT * FROM " + TABLE_SOUNDS + " WHERE " + KEY_CATEGORY + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		int cnt = cursor.getCount();
    		if (cnt > 0) 
    			result=true;
    		cursor.close();

    	}
    	return result;

    }
    
    /**
     * True when at least one clip item names clipName as its clip.
     */
    public boolean clipSeen( String clipName){
    	boolean result=false;
    	if(db == null)
    		return result;      
    	synchronized (db){
    		String[] cond={clipName};
    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS_ITEMS + " WHERE " + KEY_CLIPSITEMS_CLIPNAME + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		int cnt = cursor.getCount();
    		if (cnt > 0) 
    			result=true;
    		cursor.close();

    	}
    	return result;

    }
    
   
    /**
     * Lists each distinct cColor once. Rows with a null colour collapse into a single null entry.
     */
    public ArrayList<String> getColors(){
    	if(db == null)
    		return new ArrayList<String>();       
    	synchronized (db){
    		ArrayList<String> cat = new ArrayList<String>();
    		String selectQuery = "SELECT DISTINCT " + KEY_CATEGORY_COLOR + " FROM " + TABLE_CATEGORY;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				cat.add(cursor.getString(0));
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return cat;
    	}
    }
    
    
    /**
     * The categories come from the soundsMix rows themselves, not from the category table, so a
     * category appears here only while some mix sound uses it.
     */
    public ArrayList<String> getCategoriesMix(){
    	if(db == null)
    		return new ArrayList<String>();       
    	synchronized (db){
    		ArrayList<String> cat = new ArrayList<String>();
    		String selectQuery = "SELECT DISTINCT " + KEY_CATEGORY + " FROM " + TABLE_SOUNDS_MIX;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				cat.add(cursor.getString(0));
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return cat;
    	}
    }
    
    /**
     * SELECT count(*) always yields one row, so moveToFirst succeeds and the count is read. If the
     * handle is null, the method returns 0 without querying.
     */
    public int getCountMySound( String category ){
    	int count=0;
    	if(db == null)
    		return count;        
    	synchronized (db){
    		String[] cond={category};
    		String selectQuery = "SELECT count(*)" + 
			" FROM " + TABLE_SOUNDS + 
			" WHERE " + KEY_CATEGORY + "=?";
    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		if (cursor.moveToFirst())
    			count=cursor.getInt(0);
    		cursor.close();
    		return count;
    	}
    }
    
    /**
     * Uses the same star = "true" condition as getSoundsMyFavorite, so it equals the size of that
     * list when the limit is large enough.
     */
    public int getCountMyFavorite(){
    	int count=0;
    	if(db == null)
    		return count;        
    	synchronized (db){
    		String[] cond={"true"};
    		String selectQuery = "SELECT count(*)" + 
			" FROM " + TABLE_SOUNDS +  
			" WHERE " + KEY_STAR + "=?";
    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		if (cursor.moveToFirst())
    			count=cursor.getInt(0);
    		cursor.close();
    		return count;
    	}

    }
    
    /**
     * Counts the same "%text%" matches that getSoundsSearch returns, without the limit.
     */
    public int getCountSearch(String searchString){
    	int count=0;
    	if(db == null)
    		return count;        
    	synchronized (db){
    		String[] cond={"%" + searchString + "%"};
    		String selectQuery = "SELECT count(*)" + 
			" FROM " + TABLE_SOUNDS + 
			" WHERE " + KEY_NAME + " like ?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		if (cursor.moveToFirst())
    			count=cursor.getInt(0);
    		cursor.close();
    		return count;
    	}
    }
    
    
    
    
    
    
    
    /////////////// Report db
    
    public boolean reportExists( String id){
    	// True when the reports table already holds this _id. Together with insertReport, this
    	// lets a caller tell whether an id was reported before.
    	boolean result=false;
    	if(db != null)
    	synchronized (db){
    		String[] cond={id};

    		String selectQuery = "SELECT * FROM " + TABLE_REPORTS + " WHERE " + KEY_ROWID + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		int cnt = cursor.getCount();
    		if (cnt > 0) 
    			result=true;
    		cursor.close();

    	}
    	return result;
    }
    
    /**
     * True when the id is present in videoStar.
     */
    public boolean starVideoExists( String id){
    	boolean result=false;
    	if(db != null)
    	synchronized (db){
    		String[] cond={id};

    		String selectQuery = "SELECT * FROM " + TABLE_STAR_VIDEO + " WHERE " + KEY_ROWID + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		int cnt = cursor.getCount();
    		if (cnt > 0) 
    			result=true;
    		cursor.close();

    	}
    	return result;
    }
    
    /**
     * Looks the URI up in the vuri column of reportsClips.
     */
    public boolean reportExistsClip( String uri){
    	boolean result=false;
    	if(db != null)
    	synchronized (db){
    		String[] cond={uri};

    		String selectQuery = "SELECT * FROM " + TABLE_CLIPS_REPORTS + " WHERE " + KEY_VIDEOURI + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		int cnt = cursor.getCount();
    		if (cnt > 0) 
    			result=true;
    		cursor.close();

    	}
    	return result;
    }
    
    
    /**
     * Looks the URI up in the vuri column of reportsDouble.
     */
    public boolean reportExistsDouble( String uri){
    	boolean result=false;
    	if(db != null)
    	synchronized (db){
    		String[] cond={uri};

    		String selectQuery = "SELECT * FROM " + TABLE_DOUBLE_REPORTS + " WHERE " + KEY_VIDEOURI + "=?";

    		Cursor cursor = db.rawQuery(selectQuery, cond);
    		int cnt = cursor.getCount();
    		if (cnt > 0) 
    			result=true;
    		cursor.close();

    	}
    	return result;
    }
    
    /**
     * Rejects null or empty ids with -1 before touching the database. _id is unique with replace,
     * so reporting the same id twice still leaves one row. The returned value is SQLite's row id,
     * not the _id text.
     */
    public long insertReport(String id){
    	if(id == null || id.length() == 0 || db == null)
    		return -1;    
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_ROWID, id);
    			long mresut = db.insert(TABLE_REPORTS, null, initialValues);
    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}

    }
    
    /**
     * Marks an id as starred. A repeat insert replaces the existing row, so videoStar never holds
     * an id twice.
     */
    public long insertStarVideo(String id){
    	if(id == null || id.length() == 0 || db == null)
    		return -1;    
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_ROWID, id);
    			long mresut = db.insert(TABLE_STAR_VIDEO, null, initialValues);
    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}

    }
    
    /**
     * Deletes the id from videoStar. Returns false when the id was not starred or db is null.
     */
    public boolean removeStarVideo(String id){
    	boolean result=false;
    	if(db!=null)
    		synchronized (db){
    			String[] cond={id};
    			if (db.delete(TABLE_STAR_VIDEO, KEY_ROWID+"=? ", cond)>0)
    				result=true;
    		}
    	return result;
    }
    
    /**
     * Returns each starred id once. Only _id is selected, so index 0 is the only column in the
     * result.
     */
    public ArrayList<String> getStarVideo(){
    	if(db == null)
    		return new ArrayList<String>();       
    	synchronized (db){
    		ArrayList<String> cat = new ArrayList<String>();
    		String selectQuery = "SELECT DISTINCT " + KEY_ROWID + 
			" FROM " + TABLE_STAR_VIDEO;

    		Cursor cursor = db.rawQuery(selectQuery, null);

    		// looping through all rows and adding to list
    		if (cursor.moveToFirst()) {
    			do {
    				cat.add(cursor.getString(STARVIDEO_COLUMN_ID_INDEX));
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		return cat;
    	}
    }
    
    
    /**
     * Records a URI in reportsClips. Null or empty URIs return -1, and duplicates replace the
     * existing row.
     */
    public long insertReportClips(String uri){
    	if(uri == null || uri.length() == 0 || db == null)
    		return -1;    
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_VIDEOURI, uri);
    			long mresut = db.insert(TABLE_CLIPS_REPORTS, null, initialValues);
    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}

    }
    
    
    
    /**
     * Same as insertReportClips, but the URI goes into reportsDouble.
     */
    public long insertReportDouble(String uri){
    	if(uri == null || uri.length() == 0 || db == null)
    		return -1;    
    	synchronized (db){
    		db.beginTransaction();
    		try
    		{    
    			ContentValues initialValues = new ContentValues();        
    			initialValues.put(KEY_VIDEOURI, uri);
    			long mresut = db.insert(TABLE_DOUBLE_REPORTS, null, initialValues);
    			db.setTransactionSuccessful();
    			return mresut;
    		}catch(Exception e){
    			return -1;    
    		}finally{
    			db.endTransaction(); 
    		}
    	}

    }
     

    
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the stored one is lower. The upgrade blocks handle targets only up to 5.
     */
    static final int DATABASE_VERSION = 5;
    /**
     * File name passed to the helper; the database is created under this name in the app's
     * database directory.
     */
    static final String DATABASE_NAME = "DubsmashD";
    
    // Sound table columns
    static final String KEY_ROWID = "_id";
    /**
     * Sounds and soundsMix both use these column names. KEY_ROWID's text "_id" is also the id
     * column of videos, reports and videoStar.
     */
    static final String KEY_NAME = "sName";
    static final String KEY_CATEGORY = "sCategory";
    static final String KEY_URI = "sUri";
    static final String KEY_LIKE_COUNT = "likeCount";
    static final String KEY_STAR = "star";
    
    // Category table columns
    static final String KEY_CATEGORY_ID = "_id";
    /**
     * The category table's id column has the same "_id" text as KEY_ROWID.
     */
    static final String KEY_CATEGORY_NAME = "cName";
    static final String KEY_CATEGORY_NUMBER = "cNumber";
    static final String KEY_CATEGORY_URI = "cUri";
    static final String KEY_CATEGORY_COLOR = "cColor";
    
    // Clips table columns
    static final String KEY_CLIPS_ID = "clipId";
    /**
     * Same column text, "clipName", as KEY_CLIPSITEMS_CLIPNAME. An item's clipName holds the name
     * stored in the clips table.
     */
    static final String KEY_CLIPS_NAME = "clipName";
    static final String KEY_CLIPS_PIC = "clipPic";
    
    //// clipsItems table columns
    static final String KEY_CLIPSITEMS_ID = "itemId";
    /**
     * clipsItems columns; their creation order, not the order of the put calls, fixes the cursor
     * positions below.
     */
    static final String KEY_CLIPSITEMS_NAME = "itemName";
    static final String KEY_CLIPSITEMS_TEXT = "itemText";
    static final String KEY_CLIPSITEMS_LIKES = "itemLikes";
    static final String KEY_CLIPSITEMS_CLIPNAME = "clipName";
    static final String KEY_CLIPSITEMS_URI = "itemUri";
    static final String KEY_CLIPSITEMS_Star = "itemStar";
    
    // Video table column
    static final String KEY_SOUNDNAME = "name";
    /**
     * vuri is also the only column of reportsClips and reportsDouble.
     */
    static final String KEY_VIDEOURI = "vuri";
    static final String KEY_THUMBNAILURI = "turi";
    static final String KEY_SOUNDID = "sid";
    static final String KEY_DATETIME = "mdatetime";
    

    // Column indices for the sounds
    static final int SOUNDS_COLUMN_ID_INDEX = 0;
    /**
     * Follows the column order of DATABASE_CREATE_SOUNDS. Adding or reordering columns there
     * requires changing these positions, which the soundsMix reads also use.
     */
    static final int SOUNDS_COLUMN_NAME_INDEX = 1;
    static final int SOUNDS_COLUMN_CATEGORY_INDEX = 2;
    static final int SOUNDS_COLUMN_URI_INDEX = 3;
    static final int SOUNDS_COLUMN_LIKE_COUNT_INDEX = 4;
    static final int SOUNDS_COLUMN_STAR_INDEX = 5;
    
    // Column indices for the category
    static final int CATEGORY_COLUMN_ID_INDEX = 0;
    /**
     * Positions follow DATABASE_CREATE_CATEGORY: _id, cName, cNumber, cUri, cColor.
     */
    static final int CATEGORY_COLUMN_NAME_INDEX = 1;
    static final int CATEGORY_COLUMN_NUMBER_INDEX = 2;
    static final int CATEGORY_COLUMN_URI_INDEX = 3;
    static final int CATEGORY_COLUMN_COLOR_INDEX = 4;
    
    /// Column indices for the clipsItems
    static final int CLIPSITEMS_COLUMN_ID_INDEX = 0;
    /**
     * Positions follow DATABASE_CREATE_CLIPSITEMS: itemId, itemName, itemText, itemLikes,
     * clipName, itemUri, itemStar.
     */
    static final int CLIPSITEMS_COLUMN_NAME_INDEX = 1;
    static final int CLIPSITEMS_COLUMN_TEXT_INDEX = 2;
    static final int CLIPSITEMS_COLUMN_LIKES_INDEX = 3;
    static final int CLIPSITEMS_COLUMN_CLIPNAME_INDEX = 4;
    static final int CLIPSITEMS_COLUMN_URI_INDEX = 5;
    static final int CLIPSITEMS_COLUMN_Star_INDEX = 6;
    
    
    // Column indices for the video
    static final int VIDEOS_COLUMN_SOUNDNAME_INDEX = 1;
    static final int VIDEOS_COLUMN_VIDEOURI_INDEX = 2;
    static final int VIDEOS_COLUMN_THUMBNAILURI_INDEX = 3;
    static final int VIDEOS_COLUMN_DATETIME_INDEX = 4;
    static final int VIDEOS_COLUMN_SOUNDID_INDEX = 5;
    
    
    // Table names
    static final String TABLE_SOUNDS = "sounds";
    /**
     * Ten tables are named here. onCreate creates all of them, and onUpgrade adds the ones newer
     * than the stored version.
     */
    static final String TABLE_VIDEOS = "videos";
    static final String TABLE_CATEGORY = "category";
    static final String TABLE_CLIPS = "clips";
    static final String TABLE_SOUNDS_MIX = "soundsMix";
    static final String TABLE_REPORTS = "reports";
    static final String TABLE_STAR_VIDEO = "videoStar";
    static final String TABLE_CLIPS_ITEMS = "clipsItems";
    static final String TABLE_CLIPS_REPORTS = "reportsClips";
    static final String TABLE_DOUBLE_REPORTS = "reportsDouble";
    
    
    /// Column indices for the reports
    static final int REPORTS_COLUMN_ID_INDEX = 0;
    /**
     * The clips positions follow DATABASE_CREATE_CLIPS: clipId, clipName, clipPic. The
     * single-column report tables all use position 0.
     */
    static final int CLIPS_COLUMN_ID_INDEX = 0;
    static final int CLIPS_COLUMN_NAME_INDEX = 1;
    static final int CLIPS_COLUMN_PIC_INDEX = 2;
    static final int STARVIDEO_COLUMN_ID_INDEX = 0;
    static final int CLIPSREPORT_COLUMN_VIDEOURI_INDEX = 0;
    static final int DOUBLE_COLUMN_VIDEOURI_INDEX = 0;

    
    // SQL statements to create the tables
    static final String DATABASE_CREATE_SOUNDS =
        "create table " + TABLE_SOUNDS + " (" 
        + KEY_ROWID + " text, "
        + KEY_NAME +" text , "
        + KEY_CATEGORY+" text, "
        + KEY_URI+" text, "
        + KEY_LIKE_COUNT+ " text, "
        + KEY_STAR + " text , "
        + "UNIQUE(" + KEY_NAME + ") ON CONFLICT REPLACE);";
    
    /**
     * videos is the only table with an integer autoincrement primary key. The others keep their
     * ids as plain text and rely on UNIQUE constraints instead.
     */
    static final String DATABASE_CREATE_VIDEOS = 
    	"create table " + TABLE_VIDEOS + " ("
    	+ KEY_ROWID + " integer primary key autoincrement , "
    	+ KEY_SOUNDNAME +" text , "
    	+ KEY_VIDEOURI +" text, "
    	+ KEY_THUMBNAILURI + " text, "
    	+ KEY_DATETIME + " text, "
        + KEY_SOUNDID+" integer not null);";
    
    /**
     * cName is unique with replace on conflict, which is what lets insertCategory and
     * insertCategories overwrite by name.
     */
    static final String DATABASE_CREATE_CATEGORY =
        "create table " + TABLE_CATEGORY + " ( " 
        + KEY_CATEGORY_ID + " text , "
        + KEY_CATEGORY_NAME +" text, "
        + KEY_CATEGORY_NUMBER+" text, "
        + KEY_CATEGORY_URI + " text, "
        + KEY_CATEGORY_COLOR + " text, "
        + "UNIQUE(" + KEY_CATEGORY_NAME + ") ON CONFLICT REPLACE);";
    
    /**
     * Clip rows are unique by name, so inserting a known clip name replaces its id and picture.
     */
    static final String DATABASE_CREATE_CLIPS =
        "create table " + TABLE_CLIPS + " (" 
        + KEY_CLIPS_ID + " text , "
        + KEY_CLIPS_NAME +" text, "
        + KEY_CLIPS_PIC + " text , "
        + "UNIQUE(" + KEY_CLIPS_NAME + ") ON CONFLICT REPLACE);";
    
    /**
     * Uniqueness is on itemId, not on itemName. Two items may share a name but never an id.
     */
    static final String DATABASE_CREATE_CLIPSITEMS =
        "create table " + TABLE_CLIPS_ITEMS + " (" 
        + KEY_CLIPSITEMS_ID + " text , "
        + KEY_CLIPSITEMS_NAME +" text, "
        + KEY_CLIPSITEMS_TEXT + " text, "
        + KEY_CLIPSITEMS_LIKES + " text, "
        + KEY_CLIPSITEMS_CLIPNAME + " text, "
        + KEY_CLIPSITEMS_URI + " text, "
        + KEY_CLIPSITEMS_Star + " text , "
        +"UNIQUE(" + KEY_CLIPSITEMS_ID + ") ON CONFLICT REPLACE);";
    
    /**
     * Same layout as the sounds table, so the SOUNDS column positions serve both tables.
     */
    static final String DATABASE_CREATE_SOUNDS_MIX =
        "create table " + TABLE_SOUNDS_MIX + " (" 
        + KEY_ROWID + " text, "
        + KEY_NAME +" text , "
        + KEY_CATEGORY+" text, "
        + KEY_URI+" text, "
        + KEY_LIKE_COUNT+ " text, "
        + KEY_STAR + " text , "
        + "UNIQUE(" + KEY_NAME + ") ON CONFLICT REPLACE);";
    
    /**
     * Single-column table of reported ids; the unique replace constraint keeps each id once.
     */
    static final String DATABASE_CREATE_REPORTS = 
    	"create table " + TABLE_REPORTS + " ( "
    	+ KEY_ROWID + " text , "
    	+ "UNIQUE(" + KEY_ROWID + ") ON CONFLICT REPLACE);";
    
    /**
     * Single-column table of starred video ids, unique with replace.
     */
    static final String DATABASE_CREATE_STARVIDEO = 
    	"create table " + TABLE_STAR_VIDEO + " ( "
    	+ KEY_ROWID + " text , "
    	+ "UNIQUE(" + KEY_ROWID + ") ON CONFLICT REPLACE);";
    
    
    /**
     * Reported clip URIs, one row per URI.
     */
    static final String DATABASE_CREATE_CLIPS_REPORTS = 
    	"create table " + TABLE_CLIPS_REPORTS + " ( "
    	+ KEY_VIDEOURI + " text , "
    	+ "UNIQUE(" + KEY_VIDEOURI + ") ON CONFLICT REPLACE);";
    
    /**
     * Second URI report list with the same shape as reportsClips.
     */
    static final String DATABASE_CREATE_DOUBLE_REPORTS = 
    	"create table " + TABLE_DOUBLE_REPORTS + " ( "
    	+ KEY_VIDEOURI + " text , "
    	+ "UNIQUE(" + KEY_VIDEOURI + ") ON CONFLICT REPLACE);";

    
   
    
    /**
     * Static, so it holds no reference to the adapter; it receives the context only through its
     * constructor.
     */
    private static class DataBaseHelper extends SQLiteOpenHelper
    {
        DataBaseHelper(Context context)
        {
            // A null cursor factory makes queries return the platform's default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	// Runs once, when the database file does not yet exist. All ten statements share one
        	// try, so if one throws, the tables after it are not created and the exception is only
        	// printed.
        	try {
        		db.execSQL(DATABASE_CREATE_SOUNDS);
        		db.execSQL(DATABASE_CREATE_VIDEOS);
        		db.execSQL(DATABASE_CREATE_CATEGORY);
        		db.execSQL(DATABASE_CREATE_SOUNDS_MIX);
        		db.execSQL(DATABASE_CREATE_REPORTS);
        		db.execSQL(DATABASE_CREATE_CLIPS);
        		db.execSQL(DATABASE_CREATE_STARVIDEO);
        		db.execSQL(DATABASE_CREATE_CLIPSITEMS);
        		db.execSQL(DATABASE_CREATE_CLIPS_REPORTS);
        		db.execSQL(DATABASE_CREATE_DOUBLE_REPORTS);

        	} catch (SQLException e) {
        		e.printStackTrace();
        	}

        }

        /**
         * The upgrade steps are additive and never drop tables, so existing rows survive. From
         * version 2 to 5, for example, the first block is skipped, the second creates reports,
         * clips, clipsItems and reportsClips, the third creates videoStar and the fourth creates
         * reportsDouble.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
            
        	// Only a database still at version 1 lacks soundsMix, so it is created for any target
        	// from 2 to 5.
        	if(oldVersion==1 && (newVersion==2||newVersion==3||newVersion==4||newVersion==5)) {
        		try{
        			db.execSQL(DATABASE_CREATE_SOUNDS_MIX);
        		} catch(Exception e){

        			e.printStackTrace();
        		}
        	}
        	// Versions 1 and 2 predate these four tables. Each block has its own try, so a failure
        	// here does not stop the later blocks.
        	if((oldVersion==1||oldVersion==2) && (newVersion==3||newVersion==4||newVersion==5)) {
        		try{
        			db.execSQL(DATABASE_CREATE_REPORTS);
            		db.execSQL(DATABASE_CREATE_CLIPS);
            		db.execSQL(DATABASE_CREATE_CLIPSITEMS);
            		db.execSQL(DATABASE_CREATE_CLIPS_REPORTS);
        		} catch(Exception e){

        			e.printStackTrace();
        		}
        	}
        	
        	// videoStar arrived with version 4, so any older file gets it on the way to 4 or 5.
        	if(oldVersion<4 && (newVersion==4||newVersion==5)) {
        		try{
        			db.execSQL(DATABASE_CREATE_STARVIDEO);
        		} catch(Exception e){

        			e.printStackTrace();
        		}
        	}
        	
        	// reportsDouble is the version 5 addition; every file older than 5 receives it.
        	if(oldVersion<5 && newVersion==5) {
        		try{
        			db.execSQL(DATABASE_CREATE_DOUBLE_REPORTS);
        		} catch(Exception e){

        			e.printStackTrace();
        		}
        	}
        }
        
        
       
    }    
}
