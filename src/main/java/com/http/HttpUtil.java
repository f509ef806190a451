/*
 * Sends blocking HTTP requests through HttpURLConnection and keeps the outcome of the last request
 * on the instance. httpPost and httpGet pass a 2xx body to convertStreamToString, or to
 * writeStreamToFile when a path is given. httpFormPostFileWithProgress streams a multipart body
 * and reports progress to a listener. Each request method returns a STATUS_ constant. The response
 * text, HTTP code and caught exception are kept in fields and read back through the getters. These
 * fields are shared by every call, so read them right after a request and before starting the next
 * one on the same instance.
 */
package com.http;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.utils.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HttpUtil {
	/**
	 * Holds the body of the last request, or "true"/"false" from writeStreamToFile; isAtHome
	 * searches it right after each httpGet.
	 */
	private String responseStr;
	/**
	 * Set from getResponseCode by httpPost, httpGet and httpGetResultDirect; the form upload
	 * leaves it untouched.
	 */
	private int status;
    /**
     * Set only in the URL and I/O catch blocks of the plain get and post methods and not reset
     * when a request starts, so it may come from an earlier call.
     */
    private Exception e;
    /**
     * Receives a fraction from 0 to 1: up to 0.9 while file bytes are written, then fixed steps
     * from 0.91 to 1.0 while the reply is read.
     */
    public interface HttpUtilListener{
        public void onProgress(double progress);
    }
    
    /**
     * Per-upload result holder; its starting status DEFAULT_PARAM has the same value, 0, as
     * STATUS_SUCCESS.
     */
    class httpRef{
        public String responseStr;
        public boolean ref;
        public int status;
        public httpRef(){
            ref = false;
            status = DEFAULT_PARAM;
        }
    }
    
    /**
     * Expected to answer in JSON with a countryCode field, which isAtHome matches as raw text.
     */
    private static String countryInfoURL = "http://ip-api.com/json";
    private static String CountryURL = "http://api.wipmania.com/";

    private static String TAG = "Core_HttpUtil_数据请求";

    private final static int DEFAULT_PARAM = 0;
	/**
	 * Return codes of the request methods; callers compare against these values, not against HTTP
	 * codes.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_ERROR_STATUS = 1;
	public static final int STATUS_ERROR_URL = 2;
	public static final int STATUS_ERROR_IO = 3;
	public static final int STATUS_ERROR_OTHER = 4;
	
	public int httpPost(String strURL, String params, String contentType, int timeout, String filePath){
		// Only the MalformedURLException branch leaves this starting value in place, since every
		// other path assigns retu.
		int retu = STATUS_ERROR_URL;
		try {
			URL url = new URL(strURL);
			// 此处的urlConnection对象实际上是根据URL的请求协议(此处是http)生成的URLConnection类的子类HttpURLConnection
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			
			logs("连接服务器 "+strURL);
			
			urlConnection.setDoInput(true);
			// 设置输入和输出流
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", contentType);
			urlConnection.setRequestProperty("Charset", "utf-8");
			// timeout is in seconds and applies separately to connecting and to reading; 10 gives
			// 10,000 ms for each.
			urlConnection.setConnectTimeout(1000 * timeout);
			urlConnection.setReadTimeout(1000 * timeout);
			// 取得该连接的输出流，写入请求数据
			DataOutputStream dop = new DataOutputStream(urlConnection.getOutputStream());
			dop.write(params.getBytes("utf-8"));
			dop.flush();
			dop.close();
			logs("发送数据");
			// For codes of 400 and above HttpURLConnection throws here, so such replies end in the
			// IOException branch with STATUS_ERROR_IO.
			InputStream is = urlConnection.getInputStream();
			status = urlConnection.getResponseCode();
			logs("获取到ResponseCode:"+urlConnection.getResponseCode()+"responseMsg:"+urlConnection.getResponseMessage()+strURL);
			/* 200~299视为成功 */
			if (status / 100 != 2){
				logs("url's response code is " + status);
				retu = STATUS_ERROR_STATUS;
			}else{
				retu = STATUS_SUCCESS;
				// A null or empty filePath keeps the body in memory; otherwise the body goes to
				// the file and responseStr becomes "true".
				if(TextUtils.isEmpty(filePath)){
					setResponseStr(convertStreamToString(is));
				}else{
					setResponseStr(writeStreamToFile(is, filePath));
				}		
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			setE(e);
		} catch (IOException e) {
			e.printStackTrace();
			setE(e);
			retu = STATUS_ERROR_IO;
		} 
		return retu;
	}

	/**
	 * Builds a multipart body: a part named data holding params, then one image/jpeg part for each
	 * existing file, named by its map key. Only the first line of the reply is kept. Any exception
	 * returns STATUS_ERROR_STATUS. The timeout covers connecting only, because no read timeout is
	 * set.
	 */
	public int httpFormPostFileWithProgress(String url, String params, int timeout,
                                            Map<String, File> uploadFiles, HttpUtilListener listener) {
        final httpRef ref = new httpRef();
        String end = "\r\n";
        String Hyphens = "--";
        // Each part opens with "--" plus this boundary; "--" plus the boundary plus "--" ends the
        // body.
        String boundary = "******";
        DataOutputStream ds = null;
        HttpURLConnection urlConnectionConn = null;
        InputStream is = null;
        try {
            URL mURL = new URL(url);
            urlConnectionConn = (HttpURLConnection) mURL.openConnection();
            urlConnectionConn.setDoInput(true);
            // 输入
            urlConnectionConn.setDoOutput(true);
            // 输出
            urlConnectionConn.setUseCaches(false);
            // 不用于缓存
            urlConnectionConn.setRequestMethod("POST");
            urlConnectionConn.setConnectTimeout(1000 * timeout);
            urlConnectionConn.setRequestProperty("Connection", "Keep-Alive");
            // HTTP 长连接
            urlConnectionConn.setRequestProperty("Charset", "UTF-8");
            urlConnectionConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
            // 为设定好的连接开启网络
            urlConnectionConn.connect();
            ds = new DataOutputStream(urlConnectionConn.getOutputStream());
            ds.writeBytes(Hyphens + boundary + end);
            ds.writeBytes("Content-Disposition: form-data; " +
                          "name=\"data\""+ end);
            ds.writeBytes(end);
            // params goes out as UTF-8 bytes, while writeBytes on the header lines keeps only the
            // low byte of each char.
            ds.write((params + end).getBytes("UTF-8"));
            if(uploadFiles!=null){
            	// A first pass sums the sizes of all real files, so that progress can be given as
            	// a share of the total.
            	long filesSize = 0; 
            	for(String key:uploadFiles.keySet()){
                    File file = uploadFiles.get(key);
                    if (file != null) {
                    	if(file.isFile()){
                    		filesSize = filesSize + file.length();
                    	}
                    }
                }
            	// Bytes sent so far across all files. For files of 1,000 and 3,000 bytes, the
            	// first 2,048-byte chunk reports 0.9 * 2048 / 4000, about 0.46.
            	int currSize = 0;
                for(String key:uploadFiles.keySet()){
                    File file = uploadFiles.get(key);
                    if (file != null) {
                    	if(file.isFile()){
                    		ds.writeBytes(Hyphens + boundary + end);
                            // Written as UTF-8 so that a non-ASCII key or file name reaches the
                            // server intact.
                            ds.write(("Content-Disposition: form-data; " + "name=\""+ key + "\"; filename=\""+ file.getName() +"\"" + end).getBytes("UTF-8"));
                            ds.writeBytes("Content-Type: " + "image/jpeg" + end);
                            ds.writeBytes(end);
                            // Closed in the finally below, even when a write to the connection
                            // throws.
                            FileInputStream fStream = new FileInputStream(file);
                            try {
                                int bufferSize = 2048;
                                byte[] buffer = new byte[bufferSize];
                                int length = -1;
                                while ((length = fStream.read(buffer)) != -1) {
                                    ds.write(buffer, 0, length);
                                    currSize+=length;
                                    if (listener != null){
                                        listener.onProgress(0.9*currSize/filesSize);
                                    }
                                    // Adds a 5 ms pause per chunk; an interruption here falls into
                                    // the outer catch.
                                    Thread.sleep(5);
                                }
                            } finally {
                                fStream.close();
                            }
                    	}
                    }
                    // Runs for every key, including entries that are null or not files and so
                    // wrote no part header.
                    ds.writeBytes(end);
                }
            }
            if(listener!=null){
                listener.onProgress(0.91);
            }
            ds.writeBytes(Hyphens + boundary + Hyphens + end);
            ds.flush();
            if(listener!=null){
                listener.onProgress(0.92);
            }
            is = urlConnectionConn.getInputStream();
            if(listener!=null){
                listener.onProgress(0.93);
            }
            InputStreamReader isr = new InputStreamReader(is,"utf-8");
            if(listener!=null){
                listener.onProgress(0.94);
            }
            BufferedReader br = new BufferedReader(isr);
            // Reads one line only; it is null when the reply is empty.
            ref.responseStr = br.readLine();
            if(listener!=null){
                listener.onProgress(0.98);
            }
            setResponseStr(ref.responseStr);
            if(listener!=null){
                listener.onProgress(1.0);
            }
            ref.status = STATUS_SUCCESS;
            
        } catch (Exception e) {
            e.printStackTrace();
            setResponseStr(e.toString());
            ref.status = STATUS_ERROR_STATUS;
        } finally {
        	// Cleanup errors are only printed, so they never change the returned status.
        	try {
        		if(ds != null){
        			ds.close();
        		}
        		if(urlConnectionConn != null){
        			urlConnectionConn.disconnect();
        		}
        		if(is != null){
        			is.close();
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        setResponseStr(ref.responseStr);
        return ref.status;
    }
    
    private String getContentType(String type) {
        return "image/png";
    }
    
    private InputStream BitmapToInstream(Bitmap bm) { 
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    	// PNG is lossless, so Bitmap.compress ignores the quality argument of 0.
    	bm.compress(Bitmap.CompressFormat.PNG, 0, baos); 
    	return new ByteArrayInputStream(baos.toByteArray()); 
	} 
	

	/**
	 * Handles a GET reply the same way as httpPost. Exceptions other than URL and I/O ones are
	 * also caught here and give STATUS_ERROR_OTHER, without calling setE.
	 */
	public int httpGet(String strURL, int timeout, String filePath){
		int retu = STATUS_ERROR_URL;
		try {
			URL url = new URL(strURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setConnectTimeout(1000 * timeout);
			urlConnection.setReadTimeout(1000 * timeout);
			// setDefaultUseCaches changes the default for URLConnections created afterwards, not
			// only for this one.
			urlConnection.setDefaultUseCaches(true);
			// Opening the input stream sends the request, so getResponseCode after it returns the
			// code already received.
			InputStream is = urlConnection.getInputStream();
			
			status = urlConnection.getResponseCode();
			/* 200~299视为成功 */
			if (status / 100 != 2){
				logs("url's response code is " + status);
				retu = STATUS_ERROR_STATUS;
			}else{
				retu = STATUS_SUCCESS;
				if(TextUtils.isEmpty(filePath)){
                    setResponseStr(convertStreamToString(is));
                }else{
                    setResponseStr(writeStreamToFile(is, filePath));
                }    
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			setE(e);
        } catch (IOException e) {
        	e.printStackTrace();
        	setE(e);
        	retu = STATUS_ERROR_IO;
        } catch (Exception e) {
			e.printStackTrace();
			Log.v(TAG, "Exception e = " + e);
			retu = STATUS_ERROR_OTHER;
		}
		return retu;
	}

	/**
	 * Sends a GET and checks only the code; the body is never read, so responseStr keeps its
	 * previous value.
	 */
	public int httpGetResultDirect(String strURL, int timeout, String contentType){
        int retu = STATUS_ERROR_URL;
        try {
            URL url = new URL(strURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setConnectTimeout(1000 * timeout);
            urlConnection.setReadTimeout(1000 * timeout);
            urlConnection.setDefaultUseCaches(true);
            urlConnection.setRequestMethod("GET");
            if (contentType != null) {
                urlConnection.setRequestProperty("Content-type", contentType);
            }
            // getResponseCode does not throw for 4xx or 5xx codes, so those codes return
            // STATUS_ERROR_STATUS here, where httpGet gets an IOException instead.
            status = urlConnection.getResponseCode();
            /* 200~299视为成功 */
            if (status / 100 != 2){
                logs("url's response code is " + status);
                retu = STATUS_ERROR_STATUS;
            }else{
                retu = STATUS_SUCCESS;  
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            setE(e);
        } catch (IOException e) {
            e.printStackTrace();
            setE(e);
            retu = STATUS_ERROR_IO;
        } 
        return retu;
    }
	
	/**
	 * The timeout of 5 is taken as seconds, so 1000 * 5 gives 5,000 ms. The second
	 * service is asked only when the first request fails, not when it answers with another
	 * country.
	 */
	public boolean isAtHome(){
		boolean retu = false;
		int status = httpGet(countryInfoURL, 5, null);
		if(status == STATUS_SUCCESS){
			// Matches the raw JSON text, so a space between the colon and the quoted value would
			// not match.
			if(responseStr.contains("countryCode\":\"CN")){
				retu = true;
			}
		}else{
			status = httpGet(CountryURL, 5, null);
			if(status == STATUS_SUCCESS){
				// Any occurrence of the letters CN anywhere in the reply counts as a match.
				if(responseStr.contains("CN")){
					retu = true;
				}
			}	
		}
		return retu;
	}

    /**
     * Decodes the whole stream as UTF-8 in 4,096-char chunks and closes it; a null stream gives
     * "".
     */
    private String convertStreamToString(InputStream is) throws IOException {
    	String retu = "";
    	if (is != null) {
    		Writer writer = new StringWriter(4096);
            char[] buffer = new char[4096];
            Reader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                retu = writer.toString();
            } finally {
                if(is != null){
                	is.close();
                }
                if(writer != null){
                	writer.close();
                }
                if(reader != null){
                	reader.close();
                }
            }
        }
        return retu;
    }
    
    /**
     * Copies the stream in 100 KB chunks into the file from FileUtil.createFileIfNeed, replacing
     * its old content, and returns "true". A null stream returns "false" and writes nothing. Read
     * or write errors are thrown rather than returned as "false".
     */
    private String writeStreamToFile(InputStream is, String filePath)throws IOException{
    	String retu = "false";
        if (is != null) {
        	File file = FileUtil.createFileIfNeed(filePath);
        	FileOutputStream fos = null;
        	byte buf[] = new byte[100 * 1024];
            try {
            	fos = new FileOutputStream(file);
            	while (true) {
                    int numread = is.read(buf);
                    if (numread == -1) {
                        break;
                    }
                    fos.write(buf, 0, numread);
                }
            	retu = "true";
            } finally {
            	// Flushes and closes the file and closes the input even when a write throws.
            	if(fos != null){
            		fos.flush();
            		fos.close();
            	}
            	if(is != null){
                	is.close();
                }
            }
        }
        return retu;
    }

	public String getResponseStr() {
		return responseStr;
	}

	public void setResponseStr(String responseStr) {
		// Every body, including whole downloads kept as text, is logged in full at verbose level.
		logs("设置接收体" + responseStr);
		this.responseStr = responseStr;
	}
	
	public int getStatus() {
		return status;
	} 
	
	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}

	private void logs(String e) {
		Log.v(TAG, e);
	}
}
