/*
 * Downloads a list of thumbnail URLs one after another on a background thread, saving each into a
 * randomly named file in the application's temp directory. Each saved path goes to the listener as
 * soon as it is ready. A cancel stops the loop between downloads and deletes the files already
 * reported. start must be called once after construction to launch the worker.
 */
package app.thumbnail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.AppSettings;
import wdm.network.http.HttpRequest;
import app.util.FileLogger;
import app.util.MediaUtils;

public class ThumbnailDownloader implements Runnable
{
	private String urls[];
	/**
	 * Volatile because cancel and clearListener run on other threads while run reads these fields.
	 */
	private volatile boolean cancelled;
	private volatile ThumbnailCallback listener;
	private long requestId;
	private Thread worker;
	
	public void start()
	{
		worker=new Thread(this);
		worker.start();
	}
	
	
	public ThumbnailDownloader(ArrayList<String> urls, ThumbnailCallback listener, long requestId)
	{
		// The list is copied into an array, so later changes to the caller's list do not reach the
		// worker.
		this.urls=new String[urls.size()];
		int i=0;
		for(String url:urls)
		{
			this.urls[i++]=url;
		}
		this.listener=listener;
		this.requestId=requestId;
	}
	
	
	public void cancel()
	{
		// Clearing the listener as well stops callbacks even for a download already in progress.
		cancelled=true;
		listener=null;
	}
	
	public void clearListener()
	{
		listener=null;
	}
	
	
	
	public void run()
	{
		List<String> paths=new ArrayList<String>();
		try
		{
			if(urls==null)
				return;
			
			for(int i=0;i<urls.length;i++)
			{
				if(cancelled)
					return;
				String url=urls[i];
				String path=downloadThumbnail(url);
				// Checked again after the download, so a cancel during it skips the callback for a
				// file that downloadThumbnail may already have deleted.
				if(cancelled)
					return;
				if(path==null) continue;
				// Read once into a local, so a concurrent clearListener cannot null it between the
				// check and the call.
				ThumbnailCallback callback=listener;
				if(callback!=null)
					callback.onThumbnailReady(requestId, url, path);
				paths.add(path);
			}
		}
		catch(Exception e)
		{
			FileLogger.log(e);
		}
		finally
		{
			//remove everything already downloaded when cancelled
			if(cancelled)
			{
				for(String p:paths)
				{
					new File(p).delete();
				}
			}
		}
	}
	
	
	
	
	private String downloadThumbnail(String url)
	{
		// A random UUID name keeps concurrent downloads from overwriting each other's files.
		File f=new File(AppSettings.getInstance().getTempDir(),UUID.randomUUID().toString());
		HttpRequest request=null;
		FileOutputStream out=null;
		boolean failed=false;
		try
		{
			//create request
			request=new HttpRequest(url);
			request.setFollowRedirects(true);
			
			//connect
			request.connect();
			int response=request.getResponseCode();
			
			if(cancelled)
				return null;
			
			FileLogger.writeLine("manifest download response: "+response);
			// Only 200 and 206 yield a path; any other status falls through to return null.
			if(response==200 || response==206)
			{
				//read response
				InputStream in=request.getInputStream();
				
				long length=request.getContentLength();
				out=new FileOutputStream(f);
				MediaUtils.copyStream(in, out, length);
				FileLogger.writeLine("thumbnail download successfull");
				return f.getAbsolutePath();
			}
			
			
		}
		catch(Exception e)
		{
			failed=true;
			FileLogger.log(e);
		}
		finally
		{
			try
			{
				request.close();
			}
			catch(Exception e){}
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch(Exception e){}
			}
			//discard the file if the download was cancelled or failed
			if(cancelled || failed)
			{
				f.delete();
			}
		}
		
		return null;
	}

}
