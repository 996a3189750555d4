/** Stand-in for the event transport's InstanceFactory: {@code instance} = the value it provides (the application Context). */
package com.google.android.datatransport.runtime.dagger.internal;

public class InstanceFactory {
    public Object instance;
}
