/*
 * Passes the given Context to Session.initializeStaticContext through a public static method that
 * any package can call.
 */
package com.facebook;

import android.content.Context;

public class LogoutBugWorkaround {

    public static void initializeStaticContext( Context context )
    {
        Session.initializeStaticContext( context );
    }
}
