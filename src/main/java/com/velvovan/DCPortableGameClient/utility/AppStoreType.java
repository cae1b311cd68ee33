/*
 * Maps the integer store code from the native layer to a constant: 0 through 3 give the four store
 * constants in declaration order, and any other value gives Error.
 */
package com.velvovan.DCPortableGameClient.utility;

import com.velvovan.DCPortableGameClient.DCPortableGameClient;

public enum AppStoreType {
	AppStore_GooglePlay,
	AppStore_Amazon,
	AppStore_Samsung,
	AppStore_Apple,
	Error;
	
	public static AppStoreType getAppStoreType(){
		AppStoreType AppStore;
		
		int appStoreType = DCPortableGameClient.nativeGetAppStoreType();
		
		switch(appStoreType){
		case 0:
			AppStore = AppStoreType.AppStore_GooglePlay;
			break;
		case 1:
			AppStore = AppStoreType.AppStore_Amazon;
			break;
		case 2:
			AppStore = AppStoreType.AppStore_Samsung;
			break;
		case 3:
			AppStore = AppStoreType.AppStore_Apple;
			break;
		default:
			AppStore = AppStoreType.Error;
			break;
		}
		return AppStore;
	}
}
