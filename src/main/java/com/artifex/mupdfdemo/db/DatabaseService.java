/*
 * Wraps DBHelp with reads and writes on its three tables: upserting per-issue update times,
 * storing and listing download tasks keyed by issue id plus city id, and storing city names. Each
 * public query or write method synchronizes on the shared helper, takes the writable database,
 * runs its statement and closes the database before returning. The next call reopens the database
 * through getWritableDatabase. The add methods first run an existence check, so a row whose key is
 * already present is skipped rather than stored twice.
 */
package com.artifex.mupdfdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.artifex.mupdfdemo.data.CityData;
import com.artifex.mupdfdemo.data.DownTaskItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseService{

	/**
	 * Lock object for every synchronized block here, as well as the source of database handles.
	 * Java monitors are reentrant, so the add methods can call the isExit checks while already
	 * holding it.
	 */
	private DBHelp dbHelp;
	public DatabaseService(Context context){
		dbHelp = new DBHelp(context);
	
	}
	/**
	 * Drops the named table without recreating it. onCreate only runs for a new database file, so
	 * the table stays absent until an upgrade or a fresh install.
	 */
	public void dropTable(String taleName){
		String sql = "DROP TABLE IF EXISTS "+taleName;
		SQLiteDatabase db = dbHelp.getWritableDatabase();
		db.execSQL(sql);
	}
	public void closeDatabase(){
		SQLiteDatabase db = dbHelp.getWritableDatabase();
		db.close();
	}
	
	/**
	 * Upsert on update_time by issue_id: an existing row has only time and data replaced,
	 * otherwise a row with all three values is inserted. The check and the write share one hold of
	 * the lock, so another thread using this helper cannot insert the same issue_id between them.
	 */
	public void UpdateTimeData(String id,String time,String data){
		synchronized (dbHelp) {
		    String sql = "issue_id=?";
		    String[] s1 = {id};
			ContentValues cv = new ContentValues();
		    if(isExitByID(id, DBHelp.updateTimeTaskTableName)){
				cv.put("time",time);
				cv.put("data", data);
			    dbHelp.getWritableDatabase().update(DBHelp.updateTimeTaskTableName, cv, sql, s1);
		    }else{
				cv.put("issue_id",id);
				cv.put("time",time);
				cv.put("data",data);
				dbHelp.getWritableDatabase().insert(DBHelp.updateTimeTaskTableName, null, cv);
		    }

			dbHelp.getWritableDatabase().close();
	  }
	}
	
	/**
	 * Rewrites every non-id column of rows matching both the task's issue id and city id. If no
	 * row matches, nothing is written and no row is added.
	 */
	public void updateDownTask(DownTaskItem task){
		synchronized (dbHelp) {
		    String sql = "issue_id=? and cityid=?";
		    String[] s1 = {task.getId(),task.getCityid()};
		    dbHelp.getWritableDatabase().update(DBHelp.downloadTaskTableName, convertToContentValues(task), sql, s1);
			dbHelp.getWritableDatabase().close();
	  }
	}
	
	/**
	 * Inserts only when no row has the same issue id and city id, so adding a task twice keeps the
	 * first stored row unchanged.
	 */
	public void addDownloadTask(DownTaskItem task){
		synchronized (dbHelp) {
			System.out.println("addDownloadTask="+task.getCityid());
	       if(!isExitByID1(task.getId(), task.getCityid(),DBHelp.downloadTaskTableName)){
		     dbHelp.getWritableDatabase().insert(DBHelp.downloadTaskTableName, null, convertToContentValues(task));
		     dbHelp.getWritableDatabase().close();
	       }

		}
	}
	
	/**
	 * moveToFirst is false on an empty cursor, so this returns true when at least one row in
	 * tablename matches both ids.
	 */
	public boolean isExitByID1(String pid,String cityid,String tablename){
		synchronized (dbHelp) {
			System.out.println(pid+cityid);
		    boolean isExit = false;  
		    String sql = "issue_id=? and cityid=?";
		    String[] s1 = {pid,cityid};
		    Cursor c = dbHelp.getWritableDatabase().query(tablename, null,sql, s1, null, null, null,null);  
		    if (c.moveToFirst()) {  
		      isExit = true;  
		    }  
		    c.close();
			  dbHelp.getWritableDatabase().close();
		    return isExit;  
		}
	}
	
	/**
	 * Same check as isExitByID1, keyed on cityid alone. It is used for the city list.
	 */
	public boolean isExitByID2(String cityid,String tablename){
		synchronized (dbHelp) {
		    boolean isExit = false;  
		    String sql = "cityid=?";
		    String[] s1 = {cityid};
		    Cursor c = dbHelp.getWritableDatabase().query(tablename, null,sql, s1, null, null, null,null);  
		    if (c.moveToFirst()) {  
		      isExit = true;  
		    }  
		    c.close();
		    dbHelp.getWritableDatabase().close();
		    return isExit;  
		}
	}
	
	/**
	 * A cityid already in citylist_task blocks the insert, so a repeated cityid carrying a
	 * different name is not stored.
	 */
	public void addCitylist(CityData citydata){
		synchronized (dbHelp) {
	       if(!isExitByID2(citydata.getCityid(),DBHelp.citylistsTableName)){
		     dbHelp.getWritableDatabase().insert(DBHelp.citylistsTableName, null, convertToContentValues1(citydata));
		     dbHelp.getWritableDatabase().close();
	       }
	      } 
	}
	
	/**
	 * Cities come back in insertion order, ascending by the autoincrement id. cityList fills only
	 * the name of each entry.
	 */
	public List<CityData> getcityname(){
		synchronized (dbHelp) {
		   String sortOrder = "citylistID";
		   Cursor cursor = dbHelp.getWritableDatabase(). query(DBHelp.citylistsTableName, null, null,null, null, null,sortOrder);
		   List<CityData> downList = cityList(cursor);
		   cursor.close();
		   dbHelp.getWritableDatabase().close();
		   return downList;
		}
	}
	
	public void deleteUpdataTime(String id){
		synchronized (dbHelp) {
		   String sql = "issue_id=?";
		   String[] s1 = {id};
		   dbHelp.getWritableDatabase().delete(DBHelp.updateTimeTaskTableName,sql,s1);
		   dbHelp.getWritableDatabase().close();
	    }
	}
    public void deleteDownById(String id,String cityid){
     	synchronized (dbHelp) {
		    String sql = " issue_id=? and cityid=?";
		    String[] s = {id,cityid};
		    dbHelp.getWritableDatabase().delete(DBHelp.downloadTaskTableName,sql,s);
		    dbHelp.getWritableDatabase().close();
	    }
	 }
	
	/**
	 * Column 2 of update_time is time (0 updateTimeID, 1 issue_id, 2 time, 3 data), so after
	 * UpdateTimeData(id, t, d) this returns t. It returns null when no row matches.
	 */
	public String selectUpdataTimeByID(String id){
		synchronized (dbHelp) {
		    String sql = "issue_id=?";
		    String[] s1 = {id};
		    String time = null;
		    Cursor c = dbHelp.getWritableDatabase().query(DBHelp.updateTimeTaskTableName, null,sql, s1, null, null, null,null);  
		    if (c.moveToFirst()) {  
		    	time = c.getString(2) ;
		    }  
		    c.close();
		    dbHelp.getWritableDatabase().close();
		    return time;  
		}
	}
	
	/**
	 * Column 1 of citylist_task is cityid (0 citylistID, 1 cityid, 2 cityname). If several rows
	 * share the name, the first one the query yields is used; null means no match.
	 */
	public String getcityID(String name){
		synchronized (dbHelp) {
		    String sql = "cityname=?";
		    String data = null;
		    String[] s1 = {name};
		    Cursor c = dbHelp.getWritableDatabase().query(DBHelp.citylistsTableName, null,sql, s1, null, null, null);  
		    if (c.moveToFirst()) {  
		    	data = c.getString(1) ;
		    }  
		    c.close();
		    dbHelp.getWritableDatabase().close();
		    return data;  
		}
	}
		
		/**
		 * Column 3 of update_time is data, the value stored by UpdateTimeData.
		 */
		public String getDataByID(String id){
				synchronized (dbHelp) {
				    String sql = "issue_id=?";
				    String data = null;
				    String[] s1 = {id};
				    Cursor c = dbHelp.getWritableDatabase().query(DBHelp.updateTimeTaskTableName, null,sql, s1, null, null, null);  
				    if (c.moveToFirst()) {  
				    	data = c.getString(3) ;
				    }  
				    c.close();
				    dbHelp.getWritableDatabase().close();
				    return data;  
				}
		}
	
	/**
	 * Newest tasks come first, since downloadTaskID grows with each insert.
	 */
	public List<DownTaskItem> getAllDownloadData(){
		synchronized (dbHelp) {
		   String sortOrder = "downloadTaskID desc";
		   Cursor cursor = dbHelp.getWritableDatabase(). query(DBHelp.downloadTaskTableName, null, null,null, null, null,sortOrder);
		   List<DownTaskItem> downList = convertToTaskList(cursor);
		   cursor.close();
		   dbHelp.getWritableDatabase().close();
		   return downList;
		}
	}
	
	/**
	 * Matches on issue_id only. UpdateTimeData uses it to choose between update and insert.
	 */
	public boolean isExitByID(String id,String tablename){
		synchronized (dbHelp) {
		    boolean isExit = false;  
		    String sql = "issue_id=?";
		    String[] s1 = {id};
		    Cursor c = dbHelp.getWritableDatabase().query(tablename, null,sql, s1, null, null, null,null);  
		    if (c.moveToFirst()) {  
		      isExit = true;  
		    }  
		    c.close();
		    dbHelp.getWritableDatabase().close();
		    return isExit;  
		}
	}
	
	public void close(){
		dbHelp.close();
	}
	
	/**
	 * Columns are read by name, so the result does not depend on column order. createTime and
	 * alterTime are stored but not copied back. An exception stops the loop, and the tasks read up
	 * to that point are returned.
	 */
	private List<DownTaskItem> convertToTaskList(Cursor cursor){
		synchronized (dbHelp) {
		   List<DownTaskItem> tasks = new ArrayList<DownTaskItem>();
		   try {
			   while(cursor.moveToNext()){
					DownTaskItem task = new DownTaskItem();
					task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					task.setName(cursor.getString(cursor.getColumnIndex("name")));
					task.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					task.setId(cursor.getString(cursor.getColumnIndex("issue_id")));
					task.setCityname(cursor.getString(cursor.getColumnIndex("cityname")));
					task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
					task.setCityid(cursor.getString(cursor.getColumnIndex("cityid")));
					task.setState(cursor.getInt(cursor.getColumnIndex("state")));
					task.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverUrl")));
					task.setIssueDate(cursor.getString(cursor.getColumnIndex("issueDate")));
					task.setTotalSize(cursor.getInt(cursor.getColumnIndex("totalSize")));
					task.setFinishedSize(cursor.getInt(cursor.getColumnIndex("finishedSize")));
					task.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
					task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
					tasks.add(task);
			   }
			    
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			  cursor.close();
			  dbHelp.getWritableDatabase().close();
		}
		return tasks;
		}
	}
	
	/**
	 * Only cityname is read from each row, so cityid stays unset on the returned objects.
	 */
	private List<CityData> cityList(Cursor cursor){
		synchronized (dbHelp) {
			   List<CityData> tasks = new ArrayList<CityData>();
			   try {
				   while(cursor.moveToNext()){
					   CityData task = new CityData();
						task.setCityname(cursor.getString(cursor.getColumnIndex("cityname")));
						tasks.add(task);
				   }
				    
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				  cursor.close();
				  dbHelp.getWritableDatabase().close();
			}
			return tasks;
			}
	}
	
	/**
	 * Maps the sixteen non-id columns of download_task, leaving downloadTaskID for SQLite to
	 * assign. When used by updateDownTask, issue_id and cityid are rewritten with the same values
	 * its where clause matched.
	 */
	private ContentValues convertToContentValues(DownTaskItem task){
		ContentValues values = new ContentValues();
		values.put("issue_id", task.getId());
		values.put("cityid", task.getCityid());
		values.put("url", task.getUrl());
		values.put("name", task.getName());
		values.put("title", task.getTitle());
		values.put("status", task.getStatus());
		values.put("state", task.getState());
		values.put("coverUrl", task.getCoverUrl());
		values.put("issueDate", task.getIssueDate());
		values.put("totalSize", task.getTotalSize());
		values.put("catalog", task.getCatalog());
		values.put("fileName", task.getFileName());
		values.put("finishedSize", task.getFinishedSize());
		values.put("createTime", task.getCreateTime());
		values.put("alterTime", task.getAlterTime());
		values.put("cityname", task.getCityname());
		return values;
	}
	
	/**
	 * Only cityid and cityname are set; citylistID is assigned by SQLite on insert.
	 */
	private ContentValues convertToContentValues1(CityData citydata){
		ContentValues values = new ContentValues();
		values.put("cityid", citydata.getCityid());
		values.put("cityname", citydata.getCityname());
		return values;
	}
	
}
