package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion
{
    //-------------------------------------------------------------------------
    //
    // public methods
    //
    //-------------------------------------------------------------------------


    ///@return the package's version name, or "unknown" when it can't be read
	public static String getVersionName( Context context )
	{
        // A null context or package name gives "unknown" without touching PackageManager.
        String thisPkg = context == null
                       ? null
                       : context.getPackageName();

		String versionName;
		if ( thisPkg != null )
			try
			{
				// A successful lookup returns versionName as is, which may itself be null.
				versionName = context.getPackageManager().getPackageInfo( thisPkg, 0 ).versionName;
			}
			catch ( PackageManager.NameNotFoundException | RuntimeException e )
			{
				versionName = "unknown";
			}
		else
			versionName = "unknown";

		return versionName;

	}// getVersionName



	/** The package's version code, or null when it can't be read. */
	public static Integer getVersionInfo( Context context )
	{
		try
		{
			return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
		}
		catch ( PackageManager.NameNotFoundException | RuntimeException e )
		{
			return null;
		}
	}
}
