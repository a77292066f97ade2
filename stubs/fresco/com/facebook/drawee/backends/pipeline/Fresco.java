// A plain stand-in of Fresco's entry point: the real library is an AAR with native libraries that
// cannot load on the JVM. It has only the two calls the program makes; as nothing here loads
// images, there is nothing to set up or release.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    public static void initialize(Context context) {
    }

    public static void shutDown() {
    }
}
