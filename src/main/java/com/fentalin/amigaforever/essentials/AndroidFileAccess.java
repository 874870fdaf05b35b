package com.fentalin.amigaforever.essentials;

import java.io.File;

// The AndroidFileAccess class allows using some file related functions
// not implemented in the Java API version of Android
// It autodetects which functions are available
// and are just no-ops on older devices and return
// false to notify of this.
public class AndroidFileAccess {
	private java.lang.reflect.Method fnc_setReadable = null;
	private java.lang.reflect.Method fnc_setExecuteable = null;
	
	@SuppressWarnings({ "rawtypes" })
	public AndroidFileAccess() {
	    try {
			java.lang.Class[] tparams = new java.lang.Class[2];		
		    tparams[0] = boolean.class;
		    tparams[1] = boolean.class;
		    fnc_setReadable = File.class.getMethod("setReadable", tparams);	
		    fnc_setExecuteable = File.class.getMethod("setExecutable", tparams);
		} catch (Exception e) {       
			// If either lookup fails both stay null, so the setters become no-ops returning false.
			fnc_setReadable = null;			
			fnc_setExecuteable = null;
		}
	}
	
	public boolean canChangePermissions() {
		if ((fnc_setReadable != null)&&(fnc_setExecuteable != null)) return true;
		return false;
	}
	
	private boolean setRights(java.lang.reflect.Method fnc, File fl, boolean value, boolean ownerOnly) {
		if (fnc != null) {
			try {
				// True means only that the call ran; the File method's own boolean result is not
				// checked.
				fnc.invoke(fl, value, ownerOnly);
				return true;
			} catch (Exception e) {
			}			
		}
		return false;
	}
	
	public boolean makePublic(File file) {
	    // ownerOnly false grants read access to everyone.
	    return setRights(fnc_setReadable, file, true, false);			
	}
	
	public boolean makePublicDir(File dir) {		
		boolean res = setRights(fnc_setReadable, dir, true, false);			
		// Directories also need execute rights to be entered; true if either call succeeded.
		res |= setRights(fnc_setExecuteable, dir, true, false); 
		return res;
	}
	
}
