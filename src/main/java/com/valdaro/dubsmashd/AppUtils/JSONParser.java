/*
 * Fetches JSON from HTTP endpoints, posts form data, and downloads remote files into folders on
 * external storage, returning local paths or path maps. The JSON and POST methods build a
 * DefaultHttpClient with UTF-8 content and no expect-continue, and read the body as a UTF-8
 * string. The download methods open a URLConnection, ensure the target folder exists, and copy the
 * stream in 1 KB chunks. The category and clip image methods take a server prefix from the
 * "DubsmashD" preferences and record each saved path in DubShowApp.database, opening it first and
 * closing it on every exit. Failures are logged and reported as null, an empty string or a partial
 * map rather than thrown.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.CategoryInfo;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	InputStream is = null;
	/**
	 * Holds the parsed array of the latest getJSONFromUrl call; it is cleared at the start of each
	 * call so an earlier result is never returned.
	 */
	JSONArray jArray = null;
	/**
	 * Raw response body shared by both JSON methods, reset to empty before each request.
	 */
	String json = "";

	

	 /**
	  * Performs a GET on the given URL, stores the body in json, then parses it as a JSON array.
	  * Transport errors are only printed, and parse errors are only logged, so callers must treat
	  * a null return as "no data".
	  */
	 public JSONArray getJSONFromUrl(String urll) {

		// Making HTTP request with the GET method
		
		json = "";
		// Clearing both fields here keeps a failed request from reparsing or returning the
		// previous call's body or array.
		jArray = null;
		try {
			Log.e("request", "URL: " + urll);

			HttpParams httpParameters = new BasicHttpParams();
			// Sets the content charset used for request entities to UTF-8.
			HttpProtocolParams.setContentCharset(httpParameters, "utf-8");
			// Turns off the "Expect: 100-continue" handshake, so requests go out in one exchange.
			HttpProtocolParams.setUseExpectContinue(httpParameters, false);
			
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(urll);

			HttpResponse httpResponse = httpclient.execute(httpget);
			
			HttpEntity httpEntity = httpResponse.getEntity();
			// Reads the whole entity into memory, using UTF-8 when the response does not declare a
			// charset.
			json = EntityUtils.toString(httpEntity,"UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
				// This parse sits outside the request try, so it runs even when the request threw
				// and json still holds the value set at the start.
				try {

					Log.e("string", json);
					// A body that is a JSON object rather than an array throws here, is logged
					// with the URL, and leaves jArray null.
					jArray = new JSONArray(json);

				} catch (JSONException e) {
					Log.e("json json", json);
					Log.e("JSON Parser", "Error parsing data Array" + e.toString());
					Log.e("url", urll);

					e.printStackTrace();
				}
		

		return jArray;
	}
	 public static final String SECOND_SERVER_ADDRESS = "http://203.0.113.1:9090/DubShow/";
     public static final String SECOND_SERVER_ADDRESS_TEST = "http://203.0.113.2:8080/DubShow/";
	 /** The given server address, unless the run sets the system property dubshow.server (e.g. the stand-in on this machine). */
	 public static String serverAddress(String given) { return System.getProperty("dubshow.server", given); }
	 /**
	  * Base URL that the icon, clip-image and GCM endpoints are appended to; serverAddress lets
	  * the dubshow.server system property replace the constant.
	  */
	 public String getFirstPart()
	 {
		 return serverAddress(SECOND_SERVER_ADDRESS);
	 }
	
	 /**
	  * Same GET-and-read sequence as getJSONFromUrl, but parses the body as a JSON object and
	  * returns null when parsing fails.
	  */
	 public JSONObject getJSONFrom(String urll) {

			// Making HTTP request with the GET method
			 Log.e("parser request", urll);
			json = "";
			try {
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(httpParameters, "utf-8");
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);
				
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet httpget = new HttpGet(urll);

				HttpResponse httpResponse = httpclient.execute(httpget);
				
				HttpEntity httpEntity = httpResponse.getEntity();
				json = EntityUtils.toString(httpEntity,"UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			 
			// Kept local rather than in a field, so nothing from an earlier call can leak into
			// this result.
			JSONObject jObj=null;
					try {
						
						jObj = new JSONObject(json);
	
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data Object" + e.toString());
						Log.e("url", urll);
						Log.e("json", json.toString());
						e.printStackTrace();
					}
			

			return jObj;
		}

	/********** DownLoadSong***************/
	
	public String DownloadSound(String murl, String mfileName){
    	// Downloads murl into DubShow/temp under a generated name and returns the full path, or an
    	// empty string on any exception.
    	int count;
		try{
			  URL url = new URL(murl);          //Create Download URl
		      URLConnection conexion = url.openConnection();
		      conexion.connect();
		      int lenghtOfFile = conexion.getContentLength();    //Get File Size
		   
		      // The folder is built by string concatenation on the external storage root, so path
		      // always ends with a separator before filename is appended.
		      File SDCardRoot = Environment.getExternalStorageDirectory();
		      String path =SDCardRoot+"/DubShow/temp/";
		      // The generated name has no extension, and its timestamp keeps repeated downloads of
		      // the same name from overwriting each other.
		      String filename=generateFileName(mfileName);
		      // The .nomedia marker is created only when this call creates the folder; a folder
		      // that already exists is left as it is.
		      if(!(new File(path)).exists())
			  {
		    	    if(new File(path).mkdirs()){
		    	    	// add nomedia file
		    	    	String NOMEDIA = ".nomedia";
				    	File nomedia = new File(Environment.getExternalStorageDirectory()
				                + "/DubShow/temp/"+NOMEDIA);
				        if (!nomedia.exists()) {
				            try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
		    	    }
			  }
		     
		      // url.openStream opens a second connection of its own, so the earlier connect only
		      // probes the server, and an error there aborts before any file is created.
		      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
		      // The nested finally blocks close the output before the input and still close the
		      // input when FileOutputStream itself throws.
		      try {
		      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
		      try {

		      byte data[] = new byte[1024];
		      long total = 0;

		      while ((count = input.read(data)) != -1) {
		        total += count;     
		        output.write(data, 0, count);    // write output bytes to the output stream
		      }

		      output.flush();   //flushing output
		      } finally {
		      output.close();   //closing streams
		      }
		      } finally {
		      input.close();
		      }

		 return (path+filename);
		}
		catch (Exception e){
	       e.printStackTrace();
	       return ("");
		}
	}
	
	//Download sound with Extension
	
	public String DownloadSoundWithExtension(String murl, String mfileName,boolean rawAvailable){
		// Saves a sound as .m4a in DubShow/DownloadedSounds, either by copying or by downloading,
		// and returns the saved path or an empty string.
		int count;
		// With rawAvailable set, murl is passed to CommonTasks.copyFile as the copy source and no
		// network request is made; the name gets a "DubShow_" prefix.
		if(rawAvailable){
			File SDCardRoot = Environment.getExternalStorageDirectory();
			String path =SDCardRoot+"/DubShow/DownloadedSounds/";
		      String filename="DubShow_"+mfileName+".m4a";
		      // Rejects names whose canonical path leaves the folder, for example one containing
		      // "../", before anything is created or written.
		      if(!isInsideFolder(path, path+filename)){
		    	  return("");
		      }
		      if(!(new File(path)).exists())
			  {
		    	    if(new File(path).mkdirs()){
		    	    }
			  }
		      // Copy errors are not seen here; the target path is returned regardless.
		      CommonTasks.copyFile(murl, path+filename);
		       CommonTasks.scanFile(path+filename);

		      return(path+filename);
		}
		else{
				// The download branch keeps mfileName unprefixed, so it writes to a different file
				// than the copy branch for the same name, and a repeated download overwrites.
				try{
						  URL url = new URL(murl);          //Create Download URl
					      URLConnection conexion = url.openConnection();
					      conexion.connect();
					      int lenghtOfFile = conexion.getContentLength();    //Get File Size
					
					      File SDCardRoot = Environment.getExternalStorageDirectory();
					      String path =SDCardRoot+"/DubShow/DownloadedSounds/";
					      String filename=mfileName+".m4a";
					      if(!isInsideFolder(path, path+filename)){
					    	  return ("");
					      }
					      if(!(new File(path)).exists())
						  {
					    	    if(new File(path).mkdirs()){
					    	    }
						  }
					     
					      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
					      try {
					      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
					      try {
					      
					
					      byte data[] = new byte[1024];
					      long total = 0;
					
					      while ((count = input.read(data)) != -1) {
					        total += count;     
					        output.write(data, 0, count);    // write output bytes to the output stream
					      }
					
					      output.flush();   //flushing output
					      } finally {
					      output.close();   //closing streams
					      }
					      } finally {
					      input.close();
					      }
					      
		       // Runs only after both streams are closed, so the file handed to scanFile is
		       // complete.
		       CommonTasks.scanFile(path+filename);

					 return (path+filename);
					}
					catch (Exception e){
				       e.printStackTrace();
				       return ("");
					}
				}
	
	}
	
	// Category icons
	
	public HashMap<String,String> DownloadImages(Context mContext,ArrayList<CategoryInfo> minfos){
		// Downloads the icon of each category, stores its local path in the database and returns a
		// map from category name to path.
		HashMap<String,String> result=new HashMap<String,String>();
		// The database stays open across the whole loop; the early-return branch and the final
		// return both close it.
		DubShowApp.database.open();
		SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",Context.MODE_PRIVATE);
		// The stored prefix wins; a missing, null or very short value falls back to getFirstPart,
		// so a stored "http" (4 characters) is replaced while any value of 6 or more characters is
		// used as is.
		String firstPart = pref.getString("firstPart", getFirstPart());
		if (firstPart == null || firstPart.length() <= 5) {
			firstPart =getFirstPart();
		}
		// Each request URL is this prefix plus the category id, so ids are appended without URL
		// encoding.
		String urlFirst=firstPart+"GetIcon?cat_id=";
		for(int i=0;i<minfos.size();i++){
		CategoryInfo inf=minfos.get(i);
		String murl=inf.getId();
		String mFilename=inf.getName();
		int count;
		// The try covers one category, so a failed download skips that entry and the loop
		// continues with the next.
		try{
			  URL url = new URL(urlFirst+murl);          //Create Download URl
		      URLConnection conexion = url.openConnection();
		      conexion.connect();
		      int lenghtOfFile = conexion.getContentLength();    //Get File Size
		   
		      File SDCardRoot = Environment.getExternalStorageDirectory();
		      String path =SDCardRoot+"/DubShow/temp/";
		      String filename=generateFileName(mFilename);
		      if(!(new File(path)).exists())
			  {
		    	    if(new File(path).mkdirs()){
		    	        String NOMEDIA = ".nomedia";
				    	File nomedia = new File(Environment.getExternalStorageDirectory()
				                + "/DubShow/temp/"+NOMEDIA);
				        if (!nomedia.exists()) {
				            try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
		    	    }
		    	    else{
		    	    	Log.d("DubsmashDIcons", "failed to create directory");
		    	    	DubShowApp.database.close();
		    	    	return null;
		    	    }
			  }
		     
		      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
		      try {
		      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
		      try {
		      
		
		      byte data[] = new byte[1024];
		      long total = 0;
		
		      while ((count = input.read(data)) != -1) {
		        total += count;     
		        output.write(data, 0, count);    // write output bytes to the output stream
		      }
		
		      output.flush();   //flushing output
		      } finally {
		      output.close();   //closing streams
		      }
		      } finally {
		      input.close();
		      }
		      // The database is updated before the map, so both hold the same path; a failure
		      // while updating leaves that category out of the map.
		      DubShowApp.database.updateCategoryURI(inf, path+filename);
		      // Keys are category names, so two categories with the same name leave only the later
		      // path in the map.
		      result.put(minfos.get(i).getName(), path+filename);
		}
		catch (Exception e){
	       e.printStackTrace();
		}
		}
		// Reached after all categories, whether or not individual downloads failed.
		DubShowApp.database.close();
		return result;
	}
	
	// Single category icon
	
	public HashMap<String,String> DownloadImage(Context mContext,CategoryInfo minfo){
		// Single-category form of DownloadImages: returns a map with one entry on success, an
		// empty map on a download error, or null if the temp folder cannot be made.
		HashMap<String,String> result=new HashMap<String,String>();
		DubShowApp.database.open();
		SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",Context.MODE_PRIVATE);
		String firstPart = pref.getString("firstPart", getFirstPart());
		if (firstPart == null || firstPart.length() <= 5) {
			firstPart =getFirstPart();
		}
		String urlFirst=firstPart+"GetIcon?cat_id=";
		
		String murl=minfo.getId();
		String mFilename=minfo.getName();
		int count;
		try{
			  URL url = new URL(urlFirst+murl);          //Create Download URl
		      URLConnection conexion = url.openConnection();
		      conexion.connect();
		      int lenghtOfFile = conexion.getContentLength();    //Get File Size
		   
		      File SDCardRoot = Environment.getExternalStorageDirectory();
		      String path =SDCardRoot+"/DubShow/temp/";
		      String filename=generateFileName(mFilename);
		      if(!(new File(path)).exists())
			  {
		    	    if(new File(path).mkdirs()){
		    	        String NOMEDIA = ".nomedia";
				    	File nomedia = new File(Environment.getExternalStorageDirectory()
				                + "/DubShow/temp/"+NOMEDIA);
				        if (!nomedia.exists()) {
				            try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
		    	    }
		    	    else{
		    	    	Log.d("DubsmashDIcons", "failed to create directory");
		    	    	DubShowApp.database.close();
		    	    	return null;
		    	    }
			  }
		     
		      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
		      try {
		      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
		      try {
		      
		
		      byte data[] = new byte[1024];
		      long total = 0;
		
		      while ((count = input.read(data)) != -1) {
		        total += count;     
		        output.write(data, 0, count);    // write output bytes to the output stream
		      }
		
		      output.flush();   //flushing output
		      } finally {
		      output.close();   //closing streams
		      }
		      } finally {
		      input.close();
		      }
		      DubShowApp.database.updateCategoryURI(minfo, path+filename);
		      result.put(minfo.getName(), path+filename);
		}
		catch (Exception e){
	       e.printStackTrace();
		}
		DubShowApp.database.close();
		return result;
	}
	
	// Clips
	public HashMap<String,String> DownloadImagesClips(Context mContext,ArrayList<CategoryInfo> minfos){
		HashMap<String,String> result=new HashMap<String,String>();
		DubShowApp.database.open();
		SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",Context.MODE_PRIVATE);
		String firstPart = pref.getString("firstPart", getFirstPart());
		if (firstPart == null || firstPart.length() <= 5) {
			firstPart =getFirstPart();
		}
		// Same loop as DownloadImages but against the clip-image endpoint, and the path is saved
		// through updateClipPic instead of updateCategoryURI.
		String urlFirst=firstPart+"GetVideoClipImage?cat_id=";
		for(int i=0;i<minfos.size();i++){
		CategoryInfo inf=minfos.get(i);
		String murl=inf.getId();
		String mFilename=inf.getName();
		int count;
		try{
			  URL url = new URL(urlFirst+murl);          //Create Download URl
		      URLConnection conexion = url.openConnection();
		      conexion.connect();
		      int lenghtOfFile = conexion.getContentLength();    //Get File Size
		   
		      File SDCardRoot = Environment.getExternalStorageDirectory();
		      String path =SDCardRoot+"/DubShow/temp/";
		      String filename=generateFileName(mFilename);
		      if(!(new File(path)).exists())
			  {
		    	    if(new File(path).mkdirs()){
		    	        String NOMEDIA = ".nomedia";
				    	File nomedia = new File(Environment.getExternalStorageDirectory()
				                + "/DubShow/temp/"+NOMEDIA);
				        if (!nomedia.exists()) {
				            try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
		    	    }
		    	    else{
		    	    	Log.d("DubsmashDClipsImage", "failed to create directory");
		    	    	DubShowApp.database.close();
		    	    	return null;
		    	    }
			  }
		     
		      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
		      try {
		      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
		      try {
		      
		
		      byte data[] = new byte[1024];
		      long total = 0;
		
		      while ((count = input.read(data)) != -1) {
		        total += count;     
		        output.write(data, 0, count);    // write output bytes to the output stream
		      }
		
		      output.flush();   //flushing output
		      } finally {
		      output.close();   //closing streams
		      }
		      } finally {
		      input.close();
		      }
		      DubShowApp.database.updateClipPic(inf, path+filename);
		      result.put(minfos.get(i).getName(), path+filename);
		}
		catch (Exception e){
	       e.printStackTrace();
		}
		}
		DubShowApp.database.close();
		return result;
	}
	// Single clip category image
	
	public HashMap<String,String> DownloadImageClips(Context mContext,CategoryInfo minfo){
		// Single-category form of DownloadImagesClips, with the same null, empty-map and one-entry
		// outcomes as DownloadImage.
		HashMap<String,String> result=new HashMap<String,String>();
		DubShowApp.database.open();
		SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",Context.MODE_PRIVATE);
		String firstPart = pref.getString("firstPart", getFirstPart());
		if (firstPart == null || firstPart.length() <= 5) {
			firstPart =getFirstPart();
		}
		String urlFirst=firstPart+"GetVideoClipImage?cat_id=";
		
		String murl=minfo.getId();
		String mFilename=minfo.getName();
		int count;
		try{
			  URL url = new URL(urlFirst+murl);          //Create Download URl
		      URLConnection conexion = url.openConnection();
		      conexion.connect();
		      int lenghtOfFile = conexion.getContentLength();    //Get File Size
		   
		      File SDCardRoot = Environment.getExternalStorageDirectory();
		      String path =SDCardRoot+"/DubShow/temp/";
		      String filename=generateFileName(mFilename);
		      if(!(new File(path)).exists())
			  {
		    	    if(new File(path).mkdirs()){
		    	        String NOMEDIA = ".nomedia";
				    	File nomedia = new File(Environment.getExternalStorageDirectory()
				                + "/DubShow/temp/"+NOMEDIA);
				        if (!nomedia.exists()) {
				            try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
		    	    }
		    	    else{
		    	    	Log.d("DubsmashDClipsImage", "failed to create directory");
		    	    	DubShowApp.database.close();
		    	    	return null;
		    	    }
			  }
		     
		      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
		      try {
		      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
		      try {
		      
		
		      byte data[] = new byte[1024];
		      long total = 0;
		
		      while ((count = input.read(data)) != -1) {
		        total += count;     
		        output.write(data, 0, count);    // write output bytes to the output stream
		      }
		
		      output.flush();   //flushing output
		      } finally {
		      output.close();   //closing streams
		      }
		      } finally {
		      input.close();
		      }
		      DubShowApp.database.updateClipPic(minfo, path+filename);
		      result.put(minfo.getName(), path+filename);
		}
		catch (Exception e){
	       e.printStackTrace();
		}
		DubShowApp.database.close();
		return result;
	}
	
	
	 
  /*****************************Advertisement*******************************/
	
	 public String DownloadBannerImage(String urlfirst ,String id){
			
			// Downloads a banner from urlfirst plus id into the temp folder, naming it from the
			// id; it does not touch the database.
			int count;
			try{
				  URL url = new URL(urlfirst+id);          //Create Download URl
				  Log.e("DownloadBannerImage", "uri:"+urlfirst+id);
			      URLConnection conexion = url.openConnection();
			      conexion.connect();
			      int lenghtOfFile = conexion.getContentLength();    //Get File Size
			   
			      File SDCardRoot = Environment.getExternalStorageDirectory();
			      String path =SDCardRoot+"/DubShow/temp/";
			      String filename=generateFileName(id);
			      if(!(new File(path)).exists())
				  {
			    	    if(new File(path).mkdirs()){
			    	        String NOMEDIA = ".nomedia";
					    	File nomedia = new File(Environment.getExternalStorageDirectory()
					                + "/DubShow/temp/"+NOMEDIA);
					        if (!nomedia.exists()) {
					            try {
									nomedia.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
					        }
			    	    }
			    	    else{
			    	    	Log.d("DubsmashDBanner", "failed to create directory");
			    	    	// Folder creation failure returns null here, while other failures
			    	    	// return an empty string, so callers must check for both.
			    	    	return null;
			    	    }
				  }
			     
			      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
			      try {
			      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
			      try {
			      
			
			      byte data[] = new byte[1024];
			      long total = 0;
			
			      while ((count = input.read(data)) != -1) {
			        total += count;     
			        output.write(data, 0, count);    // write output bytes to the output stream
			      }
			
			      output.flush();   //flushing output
			      } finally {
			      output.close();   //closing streams
			      }
			      } finally {
			      input.close();
			      }
			     return (path+filename);
			}
			catch (Exception e){
		       e.printStackTrace();
		       
			}
			// Every path that reaches here returns an empty string.
			try {
				return "";
			} catch (Exception e) {
			}
			return "";
		}
	 
	 
	 /**
	  * Posts the given value as form field "gcm" to the AddGCM endpoint and returns the response
	  * body, or an empty string when the request fails.
	  */
	 public String makePostRequest(String gcm) {
			// Create a new HttpClient and Post Header
		    String result="";
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(httpParameters, "utf-8");
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(
						getFirstPart()+"AddGCM");
				
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("gcm",gcm));
				
				
				// Encoding POST data
				try {
					// If encoding fails the request is still sent, just without a body.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
					
				} catch (UnsupportedEncodingException e) {
					// log exception
					e.printStackTrace();
				}
				HttpResponse httpResponse;
				 
			
				try {
					// Any HTTP status is accepted; an error page is returned as the result just
					// like a success body.
					httpResponse = httpClient.execute(httpPost);
					HttpEntity httpEntity = httpResponse.getEntity();
					result = EntityUtils.toString(httpEntity,"UTF-8");
					Log.e("post" , result+" * ");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			return result;

		}
	 
	 /**
	  * Posts the stored GCM id and token as form fields to the full URL given, returning the body
	  * or an empty string on failure.
	  */
	 public String makePostRequestBuy(Context mContext,String uri) {
			// Create a new HttpClient and Post Header
		    String result="";
				SharedPreferences pref = mContext.getSharedPreferences("DubsmashD",Context.MODE_PRIVATE);
		    	// When the preferences lack these keys, the literal defaults are sent in their
		    	// place.
		    	String id = pref.getString("GCMID", "1010");
		    	String token=pref.getString("token", "no token");
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setContentCharset(httpParameters, "utf-8");
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(uri);
				
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("gcm",id));
				nameValuePair.add(new BasicNameValuePair("token",token));
				
				
				// Encoding POST data
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
					
				} catch (UnsupportedEncodingException e) {
					// log exception
					e.printStackTrace();
				}
				HttpResponse httpResponse;
				 
			
				try {
					httpResponse = httpClient.execute(httpPost);
					HttpEntity httpEntity = httpResponse.getEntity();
					result = EntityUtils.toString(httpEntity,"UTF-8");
					Log.e("post" , result+" * ");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			return result;

		}
	 
	 /*******************************************************************/
	 
	 public String DownloadVideo(String murl,String mfileName){
	    	// Downloads an ad video into DubShow/AdVideo using mfileName unchanged, and returns
	    	// the path or an empty string.
	    	int count;
	    	
			try{
				  URL url = new URL(murl);          //Create Download URl
			      URLConnection conexion = url.openConnection();
			      conexion.connect();
			      int lenghtOfFile = conexion.getContentLength();    //Get File Size
			   
			      File SDCardRoot = Environment.getExternalStorageDirectory();
			      String path =SDCardRoot+"/DubShow/AdVideo/";
			      // No timestamp is added, so downloading the same name again overwrites the
			      // earlier file.
			      String filename=mfileName;
			      // Checked before the folder is created, so a rejected name leaves no folder or
			      // marker behind.
			      if(!isInsideFolder(path, path+filename)){
			    	  return ("");
			      }
			      if(!(new File(path)).exists())
				  {
			    	    if(new File(path).mkdirs()){
			    	    	// add nomedia file
			    	    	String NOMEDIA = ".nomedia";
					    	File nomedia = new File(Environment.getExternalStorageDirectory()
					                + "/DubShow/AdVideo/"+NOMEDIA);
					        if (!nomedia.exists()) {
					            try {
									nomedia.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
					        }
			    	    }
				  }
			     
			      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
			      try {
			      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
			      try {
			      

			      byte data[] = new byte[1024];
			      long total = 0;

			      while ((count = input.read(data)) != -1) 
			      {
			        total += count;     
			        output.write(data, 0, count);    // write output bytes to the output stream
			      }

			      output.flush();   //flushing output
			      } finally {
			      output.close();   //closing streams
			      }
			      } finally {
			      input.close();
			      }

			 return (path+filename);
			}
			catch (Exception e){
		       e.printStackTrace();
		       return ("");
			}
		}
	 
	  
	 
	 public String DownloadVideoClip(String murl,String mfileName){
    	// Downloads a clip into the public Movies/DubShow folder under a name from createPath and
    	// returns that path, or an empty string on failure.
    	int count;
    	
		try{
			  URL url = new URL(murl);          //Create Download URl
		      URLConnection conexion = url.openConnection();
		      // setConnectTimeout takes milliseconds, so connecting may wait up to ten minutes;
		      // the read is not given a timeout here.
		      conexion.setConnectTimeout(600000);
		      conexion.connect();
		      int lenghtOfFile = conexion.getContentLength();    //Get File Size
		      
		      // When createPath returns null, the FileOutputStream constructor below throws and
		      // the catch turns it into an empty string.
		      String dest=createPath(mfileName);
		      Log.e("Uri Dest",dest);
		     
		      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
		      try {
		      OutputStream output = new FileOutputStream(dest);    //write to SD card
		      try {
		      

		      byte data[] = new byte[1024];
		      long total = 0;

		      while ((count = input.read(data)) != -1) 
		      {
		        total += count;
		        // Logs the running byte count after every chunk of at most 1024 bytes.
		        Log.e("Uri Count",total+""); 
		        output.write(data, 0, count);    // write output bytes to the output stream
		      }

		      output.flush();   //flushing output
		      
		      } finally {
		      output.close();   //closing streams
		      }
		      } finally {
		      input.close();
		      }

		      Log.e("Uri result",dest+"");
		      return dest;
		}
		catch (Exception e){
	       e.printStackTrace();
	       return ("");
		}
	}
	 /**
	  * Builds "<name>_<yyyyMMdd_HHmmss>.mp4" inside the public Movies/DubShow folder, creating the
	  * folder if needed; returns null if it cannot be created or the name leads outside it.
	  */
	 private String createPath(String name){
		    File mediaStorageDir = new File(
		            Environment
		                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
		                    "DubShow");
		    // Create the storage directory if it does not exist
		    if (!mediaStorageDir.exists()) {
		        if (!mediaStorageDir.mkdirs()) {
		            return null;
		        }
		    }

		    // Create a media file name
		    Date date = new Date();
		    // Locale.US keeps the digits ASCII whatever the device locale is.
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
		            Locale.US).format(date.getTime());
		    File mediaFile;
		    mediaFile = new File(mediaStorageDir.getPath() + File.separator
		            + name + "_" + timeStamp+".mp4");
		    if (!isInsideFolder(mediaStorageDir.getPath(), mediaFile.getPath())) {
		        return null;
		    }

		    // Converting through a file Uri and back yields the file's absolute path as a string.
		    return Uri.fromFile(mediaFile).getPath();
		}
	
	 public HashMap<String,String> DownloadTempImage(Context mContext,VideoClipsObject video){
			// Downloads a clip's preview image into the temp folder and returns a map from the
			// clip id to the path; the map is empty on a download error and null when the folder
			// cannot be made.
			HashMap<String,String> result=new HashMap<String,String>();
			
			int count;
			try{
				  // The full image URL comes from the clip object, not from the stored server
				  // prefix.
				  URL url = new URL(video.getImageAddress());          //Create Download URl
			      URLConnection conexion = url.openConnection();
			      conexion.connect();
			      int lenghtOfFile = conexion.getContentLength();    //Get File Size
			   
			      File SDCardRoot = Environment.getExternalStorageDirectory();
			      String path =SDCardRoot+"/DubShow/temp/";
			      String filename=generateFileName(video.getId());
			      if(!(new File(path)).exists())
				  {
			    	    if(new File(path).mkdirs()){
			    	        String NOMEDIA = ".nomedia";
					    	File nomedia = new File(Environment.getExternalStorageDirectory()
					                + "/DubShow/temp/"+NOMEDIA);
					        if (!nomedia.exists()) {
					            try {
									nomedia.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
					        }
			    	    }
			    	    else{
			    	    	Log.d("DubsmashDClipsImageTemp", "failed to create directory");
			    	    	return null;
			    	    }
				  }
			     
			      InputStream input = new BufferedInputStream(url.openStream());   ////get Inputstream From URL
			      try {
			      OutputStream output = new FileOutputStream(path+filename);    //write to SD card
			      try {
			      
			
			      byte data[] = new byte[1024];
			      long total = 0;
			
			      while ((count = input.read(data)) != -1) {
			        total += count;     
			        output.write(data, 0, count);    // write output bytes to the output stream
			      }
			
			      output.flush();   //flushing output
			      } finally {
			      output.close();   //closing streams
			      }
			      } finally {
			      input.close();
			      }
			      // Only reached after both streams are closed, so a path in the map always points
			      // to a finished write.
			      result.put(video.getId(), path+filename);
			      return result;
			}
			catch (Exception e){
		       e.printStackTrace();
			}
			return result;
		}
	 
	 /**
	  * Reports whether filePath lies strictly inside folder after resolving ".." and symbolic
	  * links; an I/O error while resolving counts as outside.
	  */
	 private static boolean isInsideFolder(String folder, String filePath){
		 try {
			 String base = new File(folder).getCanonicalPath();
			 String target = new File(filePath).getCanonicalPath();
			 // Adding the separator stops a sibling such as ".../DubShowX/a" from matching the
			 // base ".../DubShow", and it excludes the folder itself.
			 return target.startsWith(base + File.separator);
		 } catch (IOException e) {
			 e.printStackTrace();
			 return false;
		 }
	 }
	 
	 /************************GenerateRandomFileName**************************/
	 private String generateFileName(String fileName){
			// Returns a millisecond timestamp, and for a non-empty fileName appends "_" plus one
			// character picked at random from fileName and one picked from the timestamp.
			Date date = new Date();
			// The pattern always gives a 19-character string, for example 8 date digits, "_", 6
			// time digits, "_" and 3 millisecond digits.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",Locale.US).format(date.getTime());
			String result=timeStamp;
			
			Random r =new Random();
			// An empty fileName skips the suffix, since the modulo below would divide by zero.
			if(fileName.length()!=0){
				int random=r.nextInt();
				// Makes the value non-negative so both indexes below fall within their strings.
				if(random<0){
					random=random*-1;
				}
				
				// For example, with fileName "cat" and random 10, index is 10 % 3 = 1, which picks
				// 'a', and indexSecond is 10 % 19 = 10, which picks one of the time digits.
				int index=random%fileName.length();
				int indexSecond=random%result.length();
				result=result+"_"+fileName.charAt(index)+result.charAt(indexSecond);
				
			}
			return result;
		}
	 
	
}
