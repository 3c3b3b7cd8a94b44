/*
 * Declares the C2D_MESSAGE permission name as a public string constant.
 */
package com.zalvovo.app.zalvovo_app;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.zalvovo.app.zalvovo_app.permission.C2D_MESSAGE";

    }
}
