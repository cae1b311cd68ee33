package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

public class Cocos2dxFileUtils {
	/**
	 * A weak reference so the context is not retained; get() may return null after it is
	 * collected.
	 */
	private static WeakReference<Context> s_mContext;
	/**
	 * Paths waiting for their scan; removed one by one as each scan completes.
	 */
	private static Vector<String> s_pendingScan = new Vector<String>();
	private static MediaScannerConnection s_mediaConn = null;
	
    public static void setContext(Context ctx) {
    	s_mContext = new WeakReference<Context>(ctx);
    }
    
    /**
     * Return the assets file descriptor content.
     * @param filename the filename of the file will be get.
     * @return an array which contain the file's offset and length
     */
    public static long[] getAssetFileInfo(String filename) {
    	long[] ret;
    	try
    	{
    		// openFd throws for compressed assets, so the catch covers that case.
    		AssetFileDescriptor afd = s_mContext.get().getAssets().openFd(filename);
    		ret = new long[] { afd.getStartOffset(), afd.getLength() };
    		afd.close();
    	}
    	//when the file is compressed, catch the Exception and return the default information
    	catch (Exception e) {
    		// {0, 0} is the signal that no direct descriptor is available, e.g. for a compressed
    		// file.
    		ret = new long[] {0, 0};
		}
    	return ret;
    }
    
    public static void scanFileWithMediaScanner(String path) {
    	// Only the first call connects; a later call queues its path while the connection is
    	// open, and scans it at once when the connection is already connected.
    	if(null==s_mediaConn) {
    		s_mediaConn = new MediaScannerConnection(s_mContext.get(), s_mediaConnClient);
    		s_pendingScan.add(path);
    		s_mediaConn.connect();
    	} else {
    		s_pendingScan.add(path);
    		if(s_mediaConn.isConnected()) {
    			s_mediaConn.scanFile(path, null);
    		}
    	}
    }
    
    private static MediaScannerConnection.MediaScannerConnectionClient s_mediaConnClient = new MediaScannerConnection.MediaScannerConnectionClient() {

		@Override
		public void onMediaScannerConnected() {
			// Scans everything queued before the connection completed, from a copy, as completed
			// scans remove their paths from the queue meanwhile.
			Enumeration<String> paths = new Vector<String>(s_pendingScan).elements();
			while(paths.hasMoreElements()){
				s_mediaConn.scanFile(paths.nextElement(), null);
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			s_pendingScan.remove(path);
			// Disconnects once the queue drains; the next scan request then opens a new
			// connection.
			if(s_pendingScan.size()==0) {
				s_mediaConn.disconnect();
				s_mediaConn = null;
			}
		}
    };
}
