/*
 * Wraps an application package name, empty by default. Equality depends only on that name, and
 * comparing with any other type falls back to identity.
 */
package com.evvavo.sdk.android.device;

public class ApplicationInfo {
    public String packageName = "";

    public ApplicationInfo() {
    }

    public ApplicationInfo(String packageName) {
        this.packageName  = packageName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ApplicationInfo))
            return super.equals(o);

        ApplicationInfo x = (ApplicationInfo)o;
        return packageName.equals(x.packageName);
    }
}
